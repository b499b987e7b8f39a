/*
 * Gives requests whose URL contains one fixed path longer connect, read and write timeouts, while
 * every other request keeps the client's defaults.
 */
package com.xyz.base.app.yesapi

import com.xyz.base.utils.L
import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

class DynamicConnectTimeout : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val questUrl = request.url().toString()
        L.verbose("questUrl is $questUrl")
        // The match is a plain substring test on the full URL, query string included.
        return if (questUrl.contains("/api/aaa/live/e.json")) {
            L.warn("is isEpgApi")
            chain.withConnectTimeout(20, TimeUnit.SECONDS)
                .withReadTimeout(30, TimeUnit.SECONDS)
                .withWriteTimeout(30, TimeUnit.SECONDS).proceed(request)
        } else {
            chain.proceed(request)
        }
    }
}
