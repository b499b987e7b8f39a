/*
 * Serializable holder for a user id, two tokens and a token expiry time.
 */
package com.xyz.base.service.mobile.bean

import java.io.Serializable

class LiveDataBean : Serializable {
    var userId: String? = null
    var token1: String? = null
    var token: String? = null
    var expireTime: Int = 0// Token 失效时间
}
