/*
 * OkHttp request body whose text is computed only when it is written.
 */
package com.xyz.base.service.live.api

import com.xyz.base.service.svc.SvcSecInstance
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class CatgRequestBody(
        private val token: String,
        private val id: String,
        private val product: String
) : RequestBody() {

    override fun contentType(): MediaType? {
        return MediaType.parse("text/plain")// 需要告诉后台我们的类型是文本类型
    }

    /**
     * The payload comes from get_channel_category_param on token, id and product. It is recomputed
     * on every write, including retries.
     */
    override fun writeTo(sink: BufferedSink) {
        val encrypt = SvcSecInstance.getSvcSec().get_channel_category_param(token, id, product)
        sink.writeUtf8(encrypt)
    }

    /**
     * Prints the raw inputs, not the string that writeTo sends.
     */
    override fun toString(): String {
        return "token:$token, id:$id, product:$product"
    }
}
