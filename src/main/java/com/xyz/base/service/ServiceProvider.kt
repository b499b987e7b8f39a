/*
 * Sets up shared OkHttp and Retrofit builders for the service APIs, registers each service
 * interface with YesApi, and returns dynamic proxies for those interfaces. initialize must run
 * before anything else. It fills the two lateinit builders and adds header interceptors, a disk
 * cache, a custom DNS and a decrypting converter. It then initializes RxCacheHolder, MockManager
 * and UrlManager and registers the services in a fixed order. Each get method builds a new proxy
 * whose calls go to ServiceHandler, together with a base-URL supplier and a retry limit. The
 * register helpers change the shared builders in place, so their order decides which settings each
 * service receives.
 */
package com.xyz.base.service

import android.content.Context

import com.xyz.base.app.yesapi.DynamicConnectTimeout
import com.xyz.base.app.yesapi.YesApi
import com.xyz.base.app.yesapi.httpsdns.CompositeDns
import com.xyz.base.service.app.api.AppService
import com.xyz.base.service.auth.api.AuthService
import com.xyz.base.service.auth.api.AuthServiceImpl
import com.xyz.base.service.auth.api.AuthServiceInner
import com.xyz.base.service.device.api.DeviceService
import com.xyz.base.service.gcpspeech.api.SpeechService
import com.xyz.base.service.ktv.api.KtvService
import com.xyz.base.service.live.api.EpgService
import com.xyz.base.service.live.api.LiveService
import com.xyz.base.service.live.api.LiveServiceImpl
import com.xyz.base.service.live.api.LiveServiceInner
import com.xyz.base.service.live.api.VLiveService
import com.xyz.base.service.locate.api.LocateService
import com.xyz.base.service.mobile.api.MobileServiceInner
import com.xyz.base.service.ota.api.OTAService
import com.xyz.base.service.product.api.ProductService
import com.xyz.base.service.reporter.api.ReporterService
import com.xyz.base.service.rxcache.RxCacheHolder
import com.xyz.base.service.svc.SvcDecryptConverterFactory
import com.xyz.base.service.svc.XyzHeaderDownInterceptor
import com.xyz.base.service.svc.XyzHeaderUpInterceptor
import com.xyz.base.service.ui_template.api.TemplateService
import com.xyz.base.service.user.api.UserService
import com.xyz.base.service.vod.api.MVodService
import com.xyz.base.service.vod.api.VodService
import com.xyz.base.utils.L

import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.OkHttpClient

import retrofit2.Retrofit

object ServiceProvider {
    /**
     * Both builders are shared by every registration, and reading either one before initialize has
     * assigned it throws UninitializedPropertyAccessException.
     */
    private lateinit var okHttpClientBuilder: OkHttpClient.Builder
    private lateinit var retrofitBuilder: Retrofit.Builder

    /**
     * Both builders are configured before registerServices reads them, and UrlManager is
     * initialized before any service is registered.
     */
    fun initialize(context: Context) {
        okHttpClientBuilder = YesApi.createOkHttpClientBuilder()
        configureOkHttpClient(okHttpClientBuilder, context)

        retrofitBuilder = YesApi.createRetrofitBuilder()
        configureRetrofit(retrofitBuilder, context)

        RxCacheHolder.init(context)
        MockManager.setContext(context)
        initUrlManager(context)
        registerServices()
    }

    private fun configureOkHttpClient(builder: OkHttpClient.Builder, context: Context): OkHttpClient.Builder {
        // 添加XYZ header拦截器
        val upIndex = 0
        // Inserting at index 0 makes XyzHeaderUpInterceptor the first application interceptor,
        // ahead of any the YesApi builder already holds. The down interceptor is a network
        // interceptor, so it sees each request that goes to the network but not responses served
        // from the cache.
        builder.interceptors().add(upIndex, XyzHeaderUpInterceptor())
        builder.addNetworkInterceptor(XyzHeaderDownInterceptor())
        // 添加缓存
        builder.cache(Cache(context.cacheDir.resolve("service_api_cache"), 100L * 1024 * 1024)) // 100MB
        builder.dns(CompositeDns)
        return builder
    }

    private fun configureRetrofit(builder: Retrofit.Builder, context: Context): Retrofit.Builder {
        // Retrofit asks converter factories in list order and uses the first one that returns a
        // converter, so index 0 gives SvcDecryptConverterFactory first claim on every body type.
        builder.converterFactories().add(0, SvcDecryptConverterFactory(context))
        return builder
    }

    private fun initUrlManager(context: Context) {
        UrlManager.init(context)
    }

    /**
     * 注册所有服务
     */
    private fun registerServices() {
        // Order matters. OkHttp builder methods such as connectTimeout and addInterceptor modify
        // and return the same builder, and Retrofit.Builder.client replaces the client on the
        // shared Retrofit builder. As a result, the timeouts and interceptors set by one step are
        // still present for every registration after it.
        registerMobileService()
        registerProductService()
        registerAppService()
        registerLocateService()
        registerVodService()
        registerMVodService()
        registerUserService()
        registerVLiveService()
        registerTemplateService()
        registerDeviceService()
        registerOtaService()
        registerReporterService()
        registerSpeechService()
        registerAuthService()
        registerLiveService()
        registerKtvService()
    }

    /**
     * 注册MobileService
     */
    private fun registerMobileService() {
        YesApi.register(MobileServiceInner::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    /**
     * 注册Product服务
     */
    private fun registerProductService() {
        YesApi.register(ProductService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun registerLocateService() {
        YesApi.register(LocateService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun registerVodService() {
        // builder is the shared okHttpClientBuilder itself. Building it here puts a client with
        // 15-second timeouts onto retrofitBuilder, and the registrations that follow receive that
        // same client.
        val builder = okHttpClientBuilder.connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
        YesApi.register(
            VodService::class.java, retrofitBuilder.client(builder.build()),
            builder
        )
    }

    private fun registerMVodService() {
        YesApi.register(MVodService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun registerUserService() {
        YesApi.register(UserService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun registerVLiveService() {
        YesApi.register(VLiveService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun registerTemplateService() {
        YesApi.register(TemplateService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun registerDeviceService() {
        YesApi.register(DeviceService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun registerOtaService() {
        YesApi.register(OTAService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    /**
     * 注册Reporter服务
     */
    private fun registerReporterService() {
        YesApi.register(
            ReporterService::class.java,
            retrofitBuilder,
            okHttpClientBuilder.connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
        )
    }

    /**
     * 注册Speech服务
     */
    private fun registerSpeechService() {
        YesApi.register(
            SpeechService::class.java,
            retrofitBuilder,
            okHttpClientBuilder.connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
        )
    }

    /**
     * 注册App服务
     */
    private fun registerAppService() {
        YesApi.register(AppService::class.java, retrofitBuilder, okHttpClientBuilder)
    }

    private fun registerAuthService() {
        // Lowers all three timeouts on the shared builder to 5 seconds, which the live and KTV
        // registrations that follow inherit. It also attaches a client built from this builder to
        // retrofitBuilder.
        val builder = okHttpClientBuilder.connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS)
            .writeTimeout(5, TimeUnit.SECONDS)
        YesApi.register(
            AuthServiceInner::class.java, retrofitBuilder.client(builder.build()),
            builder
        )
    }

    private fun registerLiveService() {
        // addInterceptor appends to the shared builder, so this DynamicConnectTimeout is still in
        // the chain when registerKtvService appends its own.
        val builder = okHttpClientBuilder.addInterceptor(DynamicConnectTimeout())
        YesApi.register(
            LiveServiceInner::class.java, retrofitBuilder.client(builder.build()),
            builder
        )
    }

    private fun registerKtvService() {
        val builder = okHttpClientBuilder.addInterceptor(DynamicConnectTimeout())
        YesApi.register(
            KtvService::class.java, retrofitBuilder.client(builder.build()),
            builder
        )
    }

    /**
     * Returns a JDK dynamic proxy implementing clazz, so every call on it is handed to a new
     * ServiceHandler that holds the interface, the base-URL supplier and retryCount. The unchecked
     * cast holds because the proxy implements only clazz. Proxy creation is serialized on the
     * ServiceProvider class object.
     */
    private fun <T> createProxy(clazz: Class<T>, retryCount: Int, function: () -> String?): T {
        L.log("clazz is $clazz ")
        return synchronized(ServiceProvider::class.java) {
            Proxy.newProxyInstance(
                clazz.classLoader,
                arrayOf<Class<*>>(clazz),
                ServiceHandler(clazz, function, retryCount)
            ) as T
        }
    }

    /**
     * Each call makes a new proxy. A null baseUrl is passed on to ServiceHandler through the
     * supplier unchanged, and maxRetries defaults to 3.
     */
    fun getAppService(baseUrl: String? = null, maxRetries: Int = 3): AppService =
        createProxy(AppService::class.java, maxRetries) { baseUrl }

    fun getLocateService(baseUrl: String? = null, maxRetries: Int = 3): LocateService =
        createProxy(LocateService::class.java, maxRetries) { baseUrl }

    fun getProductService(baseUrl: String? = null, maxRetries: Int = 3): ProductService =
        createProxy(ProductService::class.java, maxRetries) { baseUrl }

    fun getReporterService(baseUrl: String? = null, maxRetries: Int = 3): ReporterService =
        createProxy(ReporterService::class.java, maxRetries) { baseUrl }

    fun getSpeechService(baseUrl: String? = null, maxRetries: Int = 3): SpeechService =
        createProxy(SpeechService::class.java, maxRetries) { baseUrl }

    fun getVLiveService(baseUrl: String? = null, maxRetries: Int = 3): VLiveService =
        createProxy(VLiveService::class.java, maxRetries) { baseUrl }

    /**
     * Wraps a proxy of AuthServiceInner, the interface registered with the 5-second timeouts, in
     * AuthServiceImpl.
     */
    fun getAuthService(baseUrl: String? = null, maxRetries: Int = 3): AuthService =
        AuthServiceImpl(createProxy(AuthServiceInner::class.java, maxRetries) { baseUrl })

    fun getLiveService(baseUrl: String? = null, maxRetries: Int = 3): LiveService =
        LiveServiceImpl(createProxy(LiveServiceInner::class.java, maxRetries) { baseUrl })

    /**
     * Uses the same LiveServiceImpl wrapper as getLiveService. When baseUrl is null, the supplier
     * returns UrlManager.getFirstUrl for EpgService, and that lookup runs each time ServiceHandler
     * invokes the supplier rather than when the proxy is made.
     */
    fun getEpgService(baseUrl: String? = null, maxRetries: Int = 3): EpgService =
        LiveServiceImpl(
            createProxy(
                LiveServiceInner::class.java,
                maxRetries
            ) { baseUrl ?: UrlManager.getFirstUrl(EpgService::class.java) })
}
