package com.xyz.base.service.svc

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 处理相关下行头
 */
class XyzHeaderDownInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val originalHeaders = originalRequest.headers()
        var response = chain.proceed(originalRequest)
        // A missing or non-numeric header gives 0, so the response still gets max-age=0; only a
        // negative value such as -1 leaves the headers untouched.
        val maxAge = originalHeaders["Xyz-Force-Cache"]?.toIntOrNull() ?: 0
        if (maxAge >= 0) {
            response = response.newBuilder()
                    .removeHeader("cache-control")
                    .removeHeader("pragma")
                    .header("cache-control", "public, max-age=$maxAge")
                    .build()

        }
        return response
    }
}
