/*
 * Builds the help-config request body from a query code, a product code and the device MAC
 * address, joined as code=…&product=…&mac=…. The result is passed through encrypt_requeset when
 * written.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.utils.DeviceUtil
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

@Suppress("unused")
class HelpConfigRequestBody(private val code: String, private val product: String): RequestBody() {
    override fun contentType(): MediaType? {
        return MediaType.parse("text/plain")
    }

    override fun toString(): String {
        return "code:$code, product:$product"
    }

    override fun writeTo(sink: BufferedSink) {
        // The MAC address is read again on every writeTo call, unlike EmptyRequestBody's cached
        // payload.
        sink.writeUtf8(SvcSecInstance.getSvcSec().encrypt_requeset("code=$code&product=$product&mac=${DeviceUtil.getMacAddress()}"))
    }
}
