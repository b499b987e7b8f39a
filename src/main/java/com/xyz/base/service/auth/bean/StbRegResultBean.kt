package com.xyz.base.service.auth.bean

import java.io.Serializable

/**
 * The account a set-top box registration or rebind hands back.
 */
class StbRegResultBean : Serializable {
    val userAccount: String = ""
    val userPwd: String = ""
    val auCode: String? = null
    val proCode: String = ""
}
