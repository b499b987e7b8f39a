/*
 * Carries a failed Retrofit response as an IOException; the base class gets the text "HTTP code
 * message", while the message property returns only the response's reason phrase.
 */
package com.xyz.base.app.yesapi

import androidx.core.util.Preconditions
import retrofit2.Response
import java.io.IOException

/**
 * 自定义retrofit异常捕获
 */
class HttpException(@field:Transient val response: Response<*>) :
    IOException(formatMessage(response)) {

    /**
     * The code is copied at construction, so it survives serialization, which skips the transient
     * response field.
     */
    private val code: Int = response.code()
    override val message: String = response.message()

    fun code(): Int {
        return code
    }

    fun response(): Response<*> {
        return response
    }

    companion object {

        private fun formatMessage(response: Response<*>): String {
            Preconditions.checkNotNull(response, "response == null")
            return "HTTP " + response.code() + " " + response.message()
        }
    }

}
