/*
 * Implements a cache strategy that returns the cached value when there is one and goes to the
 * network only when the cache is empty. flow turns the Flowable source into an Observable, calls
 * loadWithCache and converts the result back, buffering under backpressure. A result that did not
 * come from Remote and is older than cacheTimeout (default 3,600,000 ms, one hour) starts a
 * background refresh through CacheUpdater. That stale result is still emitted unchanged.
 */
package com.xyz.base.service.rxcache

import com.xyz.base.utils.L
import com.talriren.rxcache.CacheTarget
import com.talriren.rxcache.RxCache
import com.talriren.rxcache.RxCacheHelper
import com.talriren.rxcache.data.CacheResult
import com.talriren.rxcache.data.ResultFrom
import com.talriren.rxcache.stategy.IStrategy

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.functions.Function

import java.lang.reflect.Type

import org.reactivestreams.Publisher

/**
 * @description 缓存超时策略
 */
class OnlyCacheTimeoutStrategy(private val cacheTimeout: Long = 60 * 60 * 1000L) : IStrategy {
    companion object {}

    override fun <T : Any> flow(rxCache: RxCache, key: String, source: Flowable<T>, type: Type): Publisher<CacheResult<T>> {
        return loadWithCache(rxCache, key, source.toObservable(), type)
            .toFlowable(BackpressureStrategy.BUFFER)
    }

    fun <T : Any> loadWithCache(rxCache: RxCache, key: String, source: Observable<T>, type: Type): Observable<CacheResult<T>> {
        // When loadLocal emits nothing, loadRemoteAndSave runs with the source instead.
        return RxCacheHelper.loadLocal<T>(rxCache, key, type, true)
            .switchIfEmpty(RxCacheHelper.loadRemoteAndSave(rxCache, key, source, CacheTarget.MemoryAndDisk, false))
            .map(object : Function<CacheResult<T>, CacheResult<T>> {
                override fun apply(o: CacheResult<T>): CacheResult<T> {
                    return checkExpiry(o)
                }

                private fun checkExpiry(it: CacheResult<T>): CacheResult<T> {
                    // Example with the default timeout: a result stamped at 1,000 and read at
                    // 3,601,001 is 3,600,001 ms old, so it triggers a refresh. Read at 3,601,000,
                    // it is exactly at the timeout and does not.
                    val currentTimeMillis = System.currentTimeMillis()
                    // A result not from Remote with more than cacheTimeout ms since its timestamp starts
                    // a refresh but is still emitted, so the caller gets that result this time.
                    if (it.from != ResultFrom.Remote && currentTimeMillis - it.timestamp > cacheTimeout) {
                        L.log("Cache[$key] is expired(currentTimeMillis:$currentTimeMillis > timestamp:${it.timestamp}). Update it!")
                        // Passes in the same source, so the refresh repeats the original request
                        // for this key.
                        CacheUpdater.refreshCache(rxCache, key, source)
                    }
                    return it
                }
            })
    }
}
