package com.xyz.base.service.svc

/**
 * What every service answer carries: the server's code and its message.
 */
interface SvcResponse {
    val code: String
    val msg: String?
}
