package com.xyz.module.auth.entity

/**
 * The state of a login result as AuthModule.checkAuthState judges it; stateCode is reported with
 * the login event. EXPIRED and NOT_MATCH carry the server codes that mean the same (E100020,
 * E200001); the codes of the other states exist on this side only.
 */
enum class AuthState(val stateCode: String) {
    OK("E000000"),
    EXPIRED("E100020"),
    NOT_MATCH("E200001"),
    TB_AU_NET_ERR("E300001"),
    TB_AU_SERVER_ERR("E300002"),
    TB_USER_PW_ERR("E300003"),
    TB_LOGIN_REPEAT("E300004"),
    TB_USER_BAN("E300005"),
    UNKNOWN_STATE_ERR("E300099")
}
