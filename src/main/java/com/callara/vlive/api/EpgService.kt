/*
 * Retrofit call that fetches any full URL as a raw response body, with CheckRetCode set to check =
 * false.
 */
package com.callara.vlive.api

import com.xyz.base.service.svc.CheckRetCode
import io.reactivex.Flowable
import okhttp3.ResponseBody
import retrofit2.http.GET
import retrofit2.http.Url

interface EpgService {
    @GET
    @CheckRetCode(check = false)
    fun getPage(@Url url: String): Flowable<ResponseBody>
}
