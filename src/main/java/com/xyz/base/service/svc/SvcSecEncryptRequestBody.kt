/*
 * Request body that holds plain text and encrypts it only when OkHttp writes it, through the
 * shared SvcSec, so SvcSecInstance.init must have run first or getSvcSec throws.
 */
package com.xyz.base.service.svc

import java.io.IOException
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class SvcSecEncryptRequestBody(private val content: String) : RequestBody() {

    override fun contentType(): MediaType? {
        return MediaType.parse("text/plain")
    }

    /**
     * Shows the plain, not the encrypted, content.
     */
    override fun toString(): String {
        return "content:" + this.content
    }

    // 写入加密后的内容
    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        sink.writeUtf8(SvcSecInstance.getSvcSec().encrypt_requeset(this.content))
    }
}
