/*
 * Supplies the body for calls that take no arguments of their own. It sends the device MAC address
 * and serial number as mac=…&sn=…, passed through the SvcSec encrypt_requeset call at write time.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.utils.DeviceUtil
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class EmptyRequestBody: RequestBody() {
    /**
     * The payload is built on first use and then reused, so the device lookups run once per
     * instance. toString shows this raw string, not what writeTo sends.
     */
    private val payload by lazy {
        val deviceUtil = DeviceUtil
        "mac=${deviceUtil.getMacAddress()}&sn=${deviceUtil.getDeviceSn()}"
    }

    override fun contentType(): MediaType? {
        return MediaType.parse("text/plain")
    }

    override fun toString(): String {
        return "payload: $payload"
    }


    override fun writeTo(sink: BufferedSink) {
        sink.writeUtf8(SvcSecInstance.getSvcSec().encrypt_requeset(payload))
    }
}
