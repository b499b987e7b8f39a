/*
 * Logs each HTTP exchange while logging is enabled: the request's method, URL, headers and body,
 * then either the response's status, headers and body or the exception message, along with the
 * elapsed milliseconds. A text-like response body is read once into a string and rebuilt into two
 * new bodies, one logged and one returned to the caller, because a body can be consumed only once.
 * Other bodies are described by their media type and length. The constructor level chooses which L
 * method writes each line.
 */
package com.xyz.base.app.yesapi

import com.xyz.base.utils.L
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import java.io.IOException
import java.util.Date

class LogInterceptor(private val level: Int = 0) : Interceptor {
    companion object

    @Retention(AnnotationRetention.SOURCE)
    annotation class LEVEL


    private val logger = object {
        fun write(log: String) {
            // Levels 0 to 5 map to debug, verbose, warn, info, fatal and error, and any other
            // value falls back to warn.
            when (level) {
                0 -> L.debug(log)
                1 -> L.verbose(log)
                2 -> L.warn(log)
                3 -> L.info(log)
                4 -> L.fatal(log)
                5 -> L.error(log)
                else -> L.warn(log)
            }
        }
    }

    private fun requestBodyText(body: RequestBody?): String =
        when {
            // Line breaks are removed so that each body prints on a single log line.
            isPrintableRequest(body) -> Buffer().also { body?.writeTo(it) }.readUtf8()
                .replace("\n", "").replace("\r", "")
            body != null -> "MediaType: ${body.contentType()?.toString()}   ContentLength: ${body.contentLength()}"
            else -> "none"
        }

    private fun responseBodyText(body: ResponseBody?): String = if (isPrintableResponse(body)) {
        // string() consumes the body, so it must see only the logged copy and never the body that
        // goes back to the caller.
        body?.string()?.replace("\n", "") ?: "none"
    } else {
        body?.let {
            "MediaType: ${it.contentType()?.toString()}   ContentLength: ${it.contentLength()}"
        } ?: "none"
    }

    private fun isPrintableRequest(body: RequestBody?): Boolean = when {
        body == null -> false
        // A length of -1, meaning the length is unknown, also counts as not printable, so such
        // bodies are never read here.
        body.contentLength() <= 0 -> false
        body.contentType()?.type() == "text" -> true
        body.contentType()?.subtype() == "json" -> true
        body.contentType()?.toString() == "application/x-www-form-urlencoded" -> true
        body.contentType()?.subtype() == "xml" -> true
        else -> false
    }

    private fun isPrintableResponse(body: ResponseBody?): Boolean = when {
        body == null -> false
        body.contentLength() <= 0 -> false
        body.contentType()?.type() == "text" -> true
        body.contentType()?.subtype() == "json" -> true
        body.contentType()?.toString() == "application/x-www-form-urlencoded" -> true
        body.contentType()?.subtype() == "xml" -> true
        else -> false
    }

    /**
     * Synchronized, so the lines of one entry are not mixed with lines from concurrent calls on
     * the same interceptor.
     */
    @Synchronized
    private fun logExchange(request: Request, response: Response?, e: Throwable?, l: Long) {
        // This records when the entry is written, which is after the exchange has finished, not
        // when the request began.
        val startTime = Date(System.currentTimeMillis()).toString()
        val threadId = Thread.currentThread().id
        log("┏ DATE: $startTime, TID: $threadId, COST: ${l}ms")
        log("┣ Request: (${request.method()}) ${request.url()}")
        log("┃    ┣ headers: ${request.headers().toString().lines().joinToString()}")
        log("┃    ┗ body: ${requestBodyText(request.body())}")

        if (response != null) {
            log("┗ Response: ${response.code()}")
            log("      ┣ headers: ${response.headers().toString().lines().joinToString()}")
            log("      ┗ body: ${responseBodyText(response.body())}")
        } else if (e != null) {
            log("┗ Exception: ${e.message}")
        }
    }

    private fun log(s: String) = logger.write(s)

    override fun intercept(chain: Interceptor.Chain): Response {
        // When logging is disabled the request passes straight through with no buffering.
        if (!L.config.isEnabled()) {
            return chain.proceed(chain.request())
        }
        val request: Request = chain.request()
        val body = request.body()
        val buffer = Buffer()
        if (body is FormBody) {
            body.writeTo(buffer)
        }
        val requestStartMs = System.currentTimeMillis()
        try {
            var response = chain.proceed(request)
            val loggedBuilder = response.newBuilder()
            // Two builders from the same response let the log and the caller each receive their
            // own copy of the body.
            val returnedBuilder = response.newBuilder()
            if (isPrintableResponse(response.body())) {
                response.body()?.also {
                    val rspString = it.string()
                    val type = it.contentType()

                    loggedBuilder.body(ResponseBody.create(type, rspString))
                    returnedBuilder.body(ResponseBody.create(type, rspString))
                }
                response = returnedBuilder.build()
            }
            val now = System.currentTimeMillis()
            logExchange(request, loggedBuilder.build(), null, now - requestStartMs)
            return response
        } catch (e: IOException) {
            val now = System.currentTimeMillis()
            logExchange(request, null, e, now - requestStartMs)
            throw e
        }

    }
}
