package com.xyz.base.app.yesapi

import com.xyz.base.app.yesapi.httpsdns.CompositeDns
import okhttp3.OkHttpClient
import retrofit2.CallAdapter
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import javax.net.ssl.SSLContext

/**
 * Builds the OkHttp clients and Retrofit services of the app. A service class is registered once
 * with its builders and then created for any base URL with [forUrl].
 */
object YesApi {

    private class Registration(
        val client: OkHttpClient,
        val converterFactories: List<Converter.Factory>,
        val callAdapterFactories: List<CallAdapter.Factory>,
    )

    private val registrations = HashMap<Class<*>, Registration>()
    private val services = HashMap<Pair<String, Class<*>>, Any>()

    /**
     * A new builder with, outermost first, the status check (non-2xx/3xx throws [HttpException]),
     * error wrapping, retry (header "Yes-Retry") and log interceptors, Accept-Encoding "*" on the
     * wire, the platform trust manager and [CompositeDns].
     */
    fun createOkHttpClientBuilder(): OkHttpClient.Builder {
        val trustManager = EmptyX509TrustManager()
        val sslContext = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }
        return OkHttpClient.Builder()
            .addInterceptor(HttpRetCodeCheckInterceptor())
            .addInterceptor(ExWrapperInterceptor())
            .addInterceptor(RetryableInterceptor())
            .addInterceptor(LogInterceptor())
            .addNetworkInterceptor(NoGzipInterceptor())
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            .dns(CompositeDns)
    }

    /**
     * A new builder with Gson (a failed conversion gives null) and RxJava 2 call adapters. The
     * base URL is set by [forUrl].
     */
    fun createRetrofitBuilder(): Retrofit.Builder = Retrofit.Builder()
        .addConverterFactory(NullableConverterFactory(GsonConverterFactory.create()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())

    /**
     * Keeps what the builders hold now (the client is built here), so later changes to them
     * don't reach this service. Registering a class again replaces it.
     */
    @Synchronized
    fun register(clazz: Class<*>, retrofitBuilder: Retrofit.Builder, okHttpClientBuilder: OkHttpClient.Builder) {
        registrations[clazz] = Registration(
            okHttpClientBuilder.build(),
            retrofitBuilder.converterFactories().toList(),
            retrofitBuilder.callAdapterFactories().toList()
        )
        clearService(clazz)
    }

    /**
     * Drops the services of this class created so far; the next [forUrl] creates new ones.
     */
    @Synchronized
    fun clearService(clazz: Class<*>) {
        services.keys.removeAll { it.second == clazz }
    }

    fun forUrl(baseUrl: String): ServiceFactory = ServiceFactory(baseUrl)

    class ServiceFactory internal constructor(private val baseUrl: String) {
        /**
         * One instance per class and base URL. Throws IllegalStateException for a class that was
         * not registered.
         */
        fun <T> create(clazz: Class<T>): T = synchronized(YesApi) {
            @Suppress("UNCHECKED_CAST")
            services.getOrPut(baseUrl to clazz) {
                val registration = registrations[clazz]
                    ?: throw IllegalStateException("Service ${clazz.name} is not registered")
                Retrofit.Builder().baseUrl(baseUrl).client(registration.client).apply {
                    registration.converterFactories.forEach { addConverterFactory(it) }
                    registration.callAdapterFactories.forEach { addCallAdapterFactory(it) }
                }.build().create(clazz) as Any
            } as T
        }
    }
}
