/*
 * Builds the set-top-box registration body from the auth code, the user type and the device MAC
 * and serial number, joined as auCode=…&mac=…&sn=…&userType=…. The result is passed through
 * encrypt_requeset at write time.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.utils.DeviceUtil
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * userType defaults to 0 in AuthService.stbRegister, so callers that omit it send userType=0.
 */
class StbRegisterRequestBody(private val authCode: String, private val userType: Int): RequestBody() {
    override fun contentType(): MediaType? {
        return MediaType.parse("text/plain")
    }

    override fun toString(): String {
        return "authCode:$authCode, userType:$userType"
    }

    override fun writeTo(sink: BufferedSink) {
        val deviceUtil = DeviceUtil
        sink.writeUtf8(SvcSecInstance.getSvcSec().encrypt_requeset("auCode=$authCode&mac=${deviceUtil.getMacAddress()}&sn=${deviceUtil.getDeviceSn()}&userType=$userType"))
    }
}
