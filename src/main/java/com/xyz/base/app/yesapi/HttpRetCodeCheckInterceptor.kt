/*
 * Turns each response that is neither a redirect nor successful into a thrown HttpException
 * wrapping a Retrofit error response, so HTTP failures reach callers as exceptions.
 */
package com.xyz.base.app.yesapi

import okhttp3.Interceptor
import okhttp3.ResponseBody

/**
 * 拦截器用来检查http码是否成功，非重定向且非成功时抛出HttpException
 */
class HttpRetCodeCheckInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val request = chain.request()
        val response = chain.proceed(request)
        if (!response.isRedirect && !response.isSuccessful) {
            // Response.error accepts only a raw response that is not successful, and the check
            // above guarantees that.
            val rawResponse = retrofit2.Response.error<Any>(
                response.body() ?: ResponseBody.create(response.body()?.contentType(), ""),
                response
            )
            throw HttpException(rawResponse)
        }
        return response
    }

}
