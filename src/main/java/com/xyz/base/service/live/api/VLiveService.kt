/*
 * Retrofit interface that fetches all programs for one channelId.
 */
package com.xyz.base.service.live.api

import com.xyz.base.service.live.bean.vlive.ListRet
import com.xyz.base.service.live.bean.vlive.ProgramBean
import com.xyz.base.service.rxcache.Cache
import com.xyz.base.service.rxcache.ServiceCacheStrategy
import io.reactivex.Flowable
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Query

interface VLiveService {
    @Cache(strategy = ServiceCacheStrategy.OnlyCacheTimeout)
    @GET("/fscarousel/getAllProgram2")
    @Headers("Content-type:application/json")
    fun getAllPrograms(@Query("channelId") channelId: Int): Flowable<ListRet<ProgramBean>>
}
