/*
 * Holds a set-top-box account from registration and turns it into, and back from, one pipe-joined
 * string. toString and parseAccount round-trip: "u|p|a|c" parses back to the same four fields, as
 * long as no field contains a pipe. Both constructors are private, so instances come only from the
 * companion factories.
 */
package com.xyz.module.auth.entity

import com.xyz.base.service.auth.bean.StbRegResultBean

/**
 * 注册得到的账号信息
 */
class StbAccount private constructor(
    val username: String,
    val password: String,
    val authCode: String,
    val productCode: String
) {
    override fun toString(): String {
        return listOf(username, password, authCode, productCode).joinToString("|")
    }

    companion object {
        /**
         * 生成账户
         */
        fun create(
            username: String,
            password: String,
            authCode: String,
            productCode: String
        ): StbAccount {
            return StbAccount(username, password, authCode, productCode)
        }

        /**
         * 从bean生成账号
         */
        fun fromRegResult(result: StbRegResultBean): StbAccount {
            return StbAccount(result)
        }

        /**
         * 从 "|" 分隔的字符串解析账号
         */
        fun parseAccount(s: String?): StbAccount? {
            s ?: return null
            // Extra fields after the fourth are ignored.
            val strings = s.split("|")
            val username = strings.getOrNull(0) ?: ""
            val productCode = strings.getOrNull(3) ?: ""
            // A record needs a non-blank username (field 0) and product code (field 3). "u|p"
            // returns null because field 3 is missing.
            if (username.isBlank() || productCode.isBlank()) {
                return null
            } else {
                // Password and auth code may be absent and then default to "".
                val password = strings.getOrNull(1) ?: ""
                val authCode = strings.getOrNull(2) ?: ""
                return create(username, password, authCode, productCode)
            }
        }
    }

    private constructor(result: StbRegResultBean) : this(
        result.userAccount,
        result.userPwd,
        result.auCode ?: "",
        result.proCode
    )
}
