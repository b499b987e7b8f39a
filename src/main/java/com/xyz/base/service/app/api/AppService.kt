/*
 * Declares a Retrofit call that posts bundle ids as a form to the app list endpoint and returns a
 * Flowable of the wrapped AppBean list.
 */
package com.xyz.base.service.app.api

import com.xyz.base.service.app.bean.AppBean
import com.xyz.base.service.svc.DATA
import com.xyz.base.service.svc.RESULT
import com.xyz.base.utils.EncodeUtil
import io.reactivex.Flowable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface AppService {
    @FormUrlEncoded
    @Headers("Xyz-Post-Info:true")
    @POST("/api/open/app/getAppListByBundleId.json")
    fun getAppListByBundleId(
        @Query("bundleIds") bundleIds: String = "",
        @Field("bundleIds") bundleIdsForm: String = "",
        @Query("tag") tag: String = EncodeUtil.md5Encode32(
            bundleIds.run {
                // The tag hashes bundleIds when it is non-empty, else the form value; e.g.
                // bundleIds "" with bundleIdsForm "a,b" gives md5Encode32("a,b").
                if (isNotEmpty()) this else bundleIdsForm
            }
        )
    ): Flowable<DATA<RESULT<List<AppBean>>>>
}
