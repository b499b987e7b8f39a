/*
 * Retrofit definitions for the live endpoints. Each method POSTs a plain-text body and carries a
 * @Decrypt annotation. All use COMMON except getDispatch, which uses DEVICE_RELATED.
 * LiveServiceImpl builds the bodies and adds the query values.
 */
package com.xyz.base.service.live.api

import com.xyz.base.service.live.bean.CategoryBean
import com.xyz.base.service.live.bean.ChannelBean
import com.xyz.base.service.live.bean.DispatchBean
import com.xyz.base.service.live.bean.ScreenBean
import com.xyz.base.service.live.bean.SvcEpgBean
import com.xyz.base.service.svc.Decrypt
import com.xyz.base.service.svc.DecryptType
import com.xyz.base.service.svc.PAGE
import com.xyz.base.service.svc.RESULT
import io.reactivex.Flowable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

interface LiveServiceInner {
    /**
     * The date parameter defaults to the current day in yyyy_MM_dd format. It is evaluated on each
     * call, uses the device time zone, and uses Locale.US so the digits stay ASCII.
     */
    @Decrypt(type = DecryptType.COMMON)
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/aaa/live/e.json")
    fun getEpg(@Query("tvNo") tvNo: String, @Body body: RequestBody,
               @Query("date") date: String = SimpleDateFormat("yyyy_MM_dd", Locale.US)
                       .format(Date(System.currentTimeMillis())),
    ): Flowable<RESULT<List<SvcEpgBean>>>

    /**
     * Repeated calls with the same proId send the same query value.
     */
    @Decrypt(type = DecryptType.COMMON)
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/aaa/live/type")
    fun getCategories(@Body body: RequestBody, @Query("proId") proId: String): Flowable<RESULT<List<CategoryBean>>>

    @Decrypt(type = DecryptType.COMMON)
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/aaa/live/channellist")
    fun getChannels(@Body body: RequestBody, @Query("cat") cat: String?): Flowable<RESULT<PAGE<ChannelBean>>>

    @Decrypt(type = DecryptType.COMMON)
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/aaa/live/screen.json")
    fun getScreens(@Body body: RequestBody): Flowable<RESULT<List<ScreenBean>>>

    /**
     * Uses a different path prefix and the DEVICE_RELATED decrypt type, unlike the other four
     * calls.
     */
    @Decrypt(type = DecryptType.DEVICE_RELATED)
    @Headers("Content-type:text/plain;charset=UTF-8")
    @POST("/api/p/url/ndispatch")
    fun getDispatch(@Body body: RequestBody): Flowable<RESULT<DispatchBean>>
}
