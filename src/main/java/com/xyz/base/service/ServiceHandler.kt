/*
 * Acts as a dynamic-proxy handler that forwards each call on a service interface to a real
 * instance built for the current base URL, expecting the method to return a Flowable. The first
 * subscription uses the current URL. A retry after an IOException logs UrlManager.getNextUrl and
 * clears the cached service so it is rebuilt. The method's Cache annotation picks an RxCache
 * strategy and key, and the stream goes through RxCache before the data is unwrapped.
 */
package com.xyz.base.service

import com.google.gson.reflect.TypeToken
import com.xyz.base.app.rx.retryWithDelay
import com.xyz.base.app.yesapi.YesApi
import com.xyz.base.service.rxcache.Cache
import com.xyz.base.service.rxcache.OnlyCacheTimeoutStrategy
import com.xyz.base.service.rxcache.RxCacheHolder
import com.xyz.base.service.rxcache.ServiceCacheStrategy
import com.xyz.base.utils.L
import com.talriren.rxcache.data.CacheResult
import com.talriren.rxcache.stategy.CacheStrategy
import com.talriren.rxcache.stategy.IStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Function
import org.reactivestreams.Publisher
import java.io.IOException
import java.io.InterruptedIOException
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max

class ServiceHandler<T>(
    private val serviceClz: Class<T>,
    private val urlProvider: (() -> String?)?,
    private val maxRetries: Int
) : InvocationHandler {

    /**
     * Locks on the class object shared by every handler; createService takes the same lock, so the
     * nested call re-enters it.
     */
    private val resolveBaseUrl: String
        get() = synchronized(ServiceHandler::class.java) {
            urlProvider?.invoke() ?: UrlManager.getFirstUrl(serviceClz)
        }

    /**
     * 根据是否已切换Url创建服务
     */
    private fun createService(switched: Boolean): T {
        return synchronized(ServiceHandler::class.java) {
            if (switched) {
                YesApi.clearService(serviceClz)
            }
            YesApi.forUrl(resolveBaseUrl).create(serviceClz)
        }
    }

    /**
     * The flag lives outside the Flowable, so each resubscription by retryWithDelay reruns flatMap
     * and sees true after the first attempt.
     */
    override fun invoke(proxy: Any?, method: Method?, args: Array<out Any>?): Any {
        val attempted = AtomicBoolean()
        attempted.set(false)
        var result = Flowable.just(attempted)
            .flatMap(Function<AtomicBoolean, Publisher<out Any>?> {
                val switched = attempted.get()
                if (!switched) {
                    attempted.set(true)
                } else {
                    L.warn("重试请求，切换Url: ${UrlManager.getNextUrl(serviceClz)}")
                }
                (if (args != null && args.isNotEmpty() && method != null) {
                    method.invoke(createService(switched), *args)
                } else {
                    method?.invoke(createService(switched))
                }) as Flowable<Any>?
            })
        // The retry count is at least the URL count: with 3 URLs and maxRetries 2 it retries 3
        // times. Only IOExceptions are retried, and only exactly InterruptedIOException is
        // excluded, so subclasses such as SocketTimeoutException still retry.
        if (maxRetries > 0) {
            result = result.retryWithDelay(
                max(UrlManager.getUrlCount(serviceClz), maxRetries),
                1000L,
                {
                    (it.javaClass != InterruptedIOException::class.java) && (it is IOException)
                }
            )
        }
        // Without a Cache annotation this is null and falls to the else branch, giving no caching.
        val strategy = try {
            method?.getAnnotation(Cache::class.java)?.strategy
        } catch (e: Throwable) {
            ServiceCacheStrategy.None
        }

        val strParm = try {
            method?.getAnnotation(Cache::class.java)?.strategyParams?:arrayOf()
        } catch (e: Throwable) {
            arrayOf<String>()
        }

        var cachePrefix = try {
            method?.getAnnotation(Cache::class.java)?.cachePrefix?: method?.name
        } catch (e: Throwable) {
            method?.name
        }
        // A blank annotated prefix falls back to the method name.
        if (cachePrefix != null && cachePrefix.isBlank()) {
            cachePrefix = method?.name
        }
        val arg = args?.withIndex()?.joinToString{
            "arg${it.index}:${it.value}"
        }
        // For getUser(5, "a") the key is "getUser(arg0:5, arg1:a)"; with null args it is
        // "getUser(null)".
        val cacheKey = "${cachePrefix}($arg)"
        val cacheStrategy: IStrategy = when (strategy) {
            ServiceCacheStrategy.None -> CacheStrategy.none()
            ServiceCacheStrategy.CacheAndRemote -> CacheStrategy.cacheAndRemote()
            ServiceCacheStrategy.OnlyCache -> CacheStrategy.onlyCache() // 仅缓存
            // The first parameter is parsed as milliseconds, defaulting to one hour; a non-numeric
            // value throws NumberFormatException.
            ServiceCacheStrategy.OnlyCacheTimeout -> OnlyCacheTimeoutStrategy(strParm.firstOrNull()?.toLong()?:3600*1000L)// 仅缓存，带有超时 param[0] 为超时时间
            ServiceCacheStrategy.OnlyRemote-> CacheStrategy.onlyRemote()  // 只远程
            else ->  CacheStrategy.none()
        }
        // RxCache wraps each item in a CacheResult telling where it came from; the map returns
        // only its data.
        return result
            .compose(RxCacheHolder.getRxCache().transformFlowable(cacheKey, object : TypeToken<Any>() {}.type,cacheStrategy))
            .map(
                Function<CacheResult<Any>, Any> {
                    L.debug("[RxCache] Data[${cacheKey} - ${it.data}] loaded from ${it.from}")
                    it.data
                }
            )
    }
}
