/*
 * Carries only the product code. The text actually sent comes from get_login_param of the SvcSec
 * instance at write time, so any other fields are decided there.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.svc.SvcSecInstance
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class LoginRequestBody(private val productCode: String): RequestBody() {
    override fun contentType(): MediaType? {
        return MediaType.parse("text/plain")
    }

    override fun toString(): String {
        return "productCode:$productCode"
    }

    /**
     * The string is produced on each write, so a body written twice calls get_login_param twice.
     */
    override fun writeTo(sink: BufferedSink) {
        sink.writeUtf8(SvcSecInstance.getSvcSec().get_login_param(productCode))
    }
}
