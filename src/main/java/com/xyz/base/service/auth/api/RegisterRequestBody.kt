/*
 * Carries only the auth code. The text written comes from get_register_param of the SvcSec
 * instance, called each time writeTo runs.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.svc.SvcSecInstance
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class RegisterRequestBody(private val authCode: String): RequestBody() {
    override fun contentType(): MediaType? {
        return MediaType.parse("text/plain")
    }

    override fun toString(): String {
        return "authCode:$authCode"
    }

    override fun writeTo(sink: BufferedSink) {
        sink.writeUtf8(SvcSecInstance.getSvcSec().get_register_param(authCode))
    }
}
