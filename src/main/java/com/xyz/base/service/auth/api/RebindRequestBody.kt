/*
 * Wraps the password or auth code for rebind and sends it together with the device MAC and serial
 * number as pwd=…&mac=…&sn=…, passed through encrypt_requeset.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.utils.DeviceUtil
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class RebindRequestBody(private val passwordOrAuthCode: String): RequestBody() {
    override fun contentType(): MediaType? {
        return MediaType.parse("text/plain")
    }

    override fun toString(): String {
        return "pWd:$passwordOrAuthCode"
    }

    override fun writeTo(sink: BufferedSink) {
        val deviceUtil = DeviceUtil
        // The device values are read inside writeTo, so each run of writeTo fetches them again.
        sink.writeUtf8(SvcSecInstance.getSvcSec().encrypt_requeset("pwd=$passwordOrAuthCode&mac=${deviceUtil.getMacAddress()}&sn=${deviceUtil.getDeviceSn()}"))
    }
}
