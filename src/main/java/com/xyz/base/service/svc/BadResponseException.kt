/*
 * Carries a return code and a raw message with the thrown exception; the message is localized on
 * every read, so its text follows the current language.
 */
package com.xyz.base.service.svc

import com.xyz.base.utils.kt.localize

open class BadResponseException @JvmOverloads constructor(
        private val pRetCode: String,
        private val pRetMsg: String?,
        cause: Throwable? = null
) : IllegalStateException(cause) {

    val retCode: String
        get() = pRetCode

    // 每次读取时按当前语言解析
    val retMsg: String?
        get() = localize(pRetMsg)

    /**
     * Built as "[code] message" from retCode and retMsg each time it is read.
     */
    override val message: String?
        get() = "[" + retCode + "] " + retMsg
}
