package com.xyz.base.service.auth.bean

import java.io.Serializable

/**
 * A login answer: the tokens, the user and the days left for each product.
 */
class LoginResultBean : Serializable {
    val token: String = ""
    val token1: String = ""
    val userId: Int = 0
    val userRank: String? = null
    val expireTime: Long = 0
    val maxAge: String? = null
    val validDays: List<ValidDaysBean>? = null

    class ValidDaysBean : Serializable {
        val productCode: String = ""
        val validDays: Int = 0
    }
}
