/*
 * On each request, replaces any Accept-Encoding header with the single value *.
 */
package com.xyz.base.app.yesapi

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 覆盖Accept-Encoding请求头为*
 *
 */
class NoGzipInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(
        chain.request().newBuilder().apply {
            // Removing the header first prevents a duplicate, because addHeader appends rather
            // than replaces.
            removeHeader("Accept-Encoding")
            addHeader("Accept-Encoding", "*")
        }.build()
    )
}
