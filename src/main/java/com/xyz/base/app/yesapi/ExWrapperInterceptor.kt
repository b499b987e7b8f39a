/*
 * Catches anything thrown further down the chain and rethrows it with the request method and URL
 * attached, choosing IoExWrapper for IOException types and ErrWrapper for everything else.
 */
package com.xyz.base.app.yesapi

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * 错误包装
 *
 */
class ExWrapperInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        try {
            return chain.proceed(request)
        } catch (ex: Throwable) {
            // isAssignableFrom matches IOException and every subclass of it.
            throw if (IOException::class.java.isAssignableFrom(ex.javaClass)) {
                IoExWrapper("(${request.method()}) ${request.url()}", ex)
            } else {
                ErrWrapper("(${request.method()}) ${request.url()}", ex)
            }
        }
    }
}
