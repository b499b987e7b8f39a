/*
 * When a request has an Xyz-Post-Info header equal to true, ignoring case, the interceptor appends
 * device and build details as query parameters and then forwards the request. All other requests
 * pass through unchanged.
 */
package com.xyz.base.service.svc

import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.utils.DeviceUtil
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 按请求头追加设备信息查询参数
 */
class XyzHeaderUpInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        val pd: Response
        // A missing header yields null, which does not equal true, so the else branch forwards the
        // original request.
        if (originalRequest.headers()["Xyz-Post-Info"]?.toBoolean() == true) {
            val requestBuilder = originalRequest.url().newBuilder()
            val du = DeviceUtil
            requestBuilder.addQueryParameter("mac", du.getMacAddress())//设备mac
            requestBuilder.addQueryParameter("sns", du.getSerial())
            requestBuilder.addQueryParameter("swv", SvcHelper.getBuildInfo())
            requestBuilder.addQueryParameter("acode", SvcHelper.getAreaCode())
            requestBuilder.addQueryParameter("manuid", SvcHelper.getManufacturer())//生产商代码
            requestBuilder.addQueryParameter("modutype", SvcHelper.getModel())//设备型号

            requestBuilder.addQueryParameter("hwv", SvcHelper.getDeviceName())
            // The value of getVersion is sent as its toString text.
            requestBuilder.addQueryParameter("userType", SvcHelper.getVersion().toString())//用户类型
            // Only the URL changes; the Xyz-Post-Info header itself stays on the forwarded
            // request.
            val url = requestBuilder.build()
            pd = chain.proceed(originalRequest.newBuilder().url(url).build())
        } else {
            pd = chain.proceed(originalRequest)
        }
        return pd
    }
}
