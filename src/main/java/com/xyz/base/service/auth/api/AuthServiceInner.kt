/*
 * Describes the HTTP endpoints behind AuthService as a Retrofit interface. Every call is a POST
 * whose body is one of the custom RequestBody classes, and each response is adapted to a Flowable
 * of RESULT. Per-method annotations from the svc and rxcache packages (CheckRetTag, Decrypt,
 * Cache) and the Yes-Retry header attach per-call settings to each endpoint. The three login calls
 * use DecryptType.DEVICE_RELATED and all other calls use COMMON.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.auth.bean.HelpConfig
import com.xyz.base.service.auth.bean.LoginResultBean
import com.xyz.base.service.auth.bean.RegResultBean
import com.xyz.base.service.auth.bean.StbRegResultBean
import com.xyz.base.service.rxcache.Cache
import com.xyz.base.service.rxcache.ServiceCacheStrategy
import com.xyz.base.service.svc.CheckRetTag
import com.xyz.base.service.svc.Decrypt
import com.xyz.base.service.svc.DecryptType
import com.xyz.base.service.svc.RESULT
import io.reactivex.Flowable
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface AuthServiceInner {
    /**
     * The test login sends Yes-Retry:0 like the other login calls, but it is the only endpoint
     * whose CheckRetTag has check = false.
     */
    @Headers("Yes-Retry:0")
    @CheckRetTag(check = false)
    @Decrypt(type = DecryptType.DEVICE_RELATED)
    @POST("/api/aaa/auth/svi/tlogin")
    fun stbTestLogin(@Body requestBody: RequestBody): Flowable<RESULT<LoginResultBean>>

    /**
     * Retrofit leaves null query arguments out of the URL, so sub, country and city appear only
     * when a value is supplied. The defaults here are null, but AuthServiceImpl always passes sub
     * as a non-null String.
     */
    @Headers("Yes-Retry:0")
    @CheckRetTag(check = true)
    @Decrypt(type = DecryptType.DEVICE_RELATED)
    @POST("/api/aaa/auth/svi/login")
    fun stbLogin(@Body requestBody: RequestBody, @Query("sub") sub: String? = null,
                 @Query("country") country: String? = null, @Query("city") city: String? = null): Flowable<RESULT<LoginResultBean>>

    /**
     * online is the only COMMON-decrypt call that is also marked with CheckRetTag(check = true).
     */
    @CheckRetTag(check = true)
    @Decrypt(type = DecryptType.COMMON)
    @POST("/api/aaa/auth/svi/online")
    fun online(@Body requestBody: RequestBody): Flowable<RESULT<Any>>

    /**
     * register, stbRegister and rebind carry only the Decrypt annotation, with no retry header and
     * no CheckRetTag.
     */
    @POST("/api/aaa/auth/r.json")
    @Decrypt(type = DecryptType.COMMON)
    fun register(@Body requestBody: RequestBody): Flowable<RESULT<RegResultBean>>

    @POST("/api/aaa/auth/login.json")
    @Headers("Yes-Retry:0")
    @CheckRetTag(check = true)
    @Decrypt(type = DecryptType.DEVICE_RELATED)
    fun login(@Body requestBody: RequestBody, @Query("sub") sub: String? = null,
              @Query("country") country: String? = null, @Query("city") city: String? = null): Flowable<RESULT<LoginResultBean>>

    @POST("/api/aaa/auth/svi/register")
    @Decrypt(type = DecryptType.COMMON)
    fun stbRegister(@Body requestBody: RequestBody): Flowable<RESULT<StbRegResultBean>>

    @POST("/api/aaa/auth/svi/reBind")
    @Decrypt(type = DecryptType.COMMON)
    fun rebind(@Body requestBody: RequestBody): Flowable<RESULT<StbRegResultBean>>

    /**
     * helpConfig is the only endpoint marked with Cache, and it uses the OnlyCacheTimeout
     * strategy.
     */
    @Headers("Yes-Retry:0")
    @POST("/api/aaa/help/getconfig.json")
    @Cache(strategy = ServiceCacheStrategy.OnlyCacheTimeout)
    @Decrypt(type = DecryptType.COMMON)
    fun helpConfig(@Body requestBody: RequestBody): Flowable<RESULT<List<HelpConfig>>>
}
