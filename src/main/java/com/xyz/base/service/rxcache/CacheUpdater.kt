/*
 * Runs background refreshes of cached entries, with at most one refresh running per cache key.
 * refreshCache looks up the Disposable stored for the key and starts a new load-and-save only if
 * there is none or the previous one has finished or been disposed. Every refresh runs on one
 * lazily created single-thread scheduler, so refreshes for different keys run one after another.
 * @Synchronized makes the check and the store a single step.
 */
package com.xyz.base.service.rxcache

import com.talriren.rxcache.CacheTarget
import com.talriren.rxcache.RxCache
import com.talriren.rxcache.RxCacheHelper
import com.talriren.rxcache.data.CacheResult

import io.reactivex.Observable
import io.reactivex.Scheduler
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * @description 缓存更新
 */
object CacheUpdater {

    private val cacheDisposableMapLazy: Lazy<ConcurrentHashMap<String, Disposable>> = lazy { ConcurrentHashMap<String, Disposable>() }

    private val cacheDisposableMap: ConcurrentHashMap<String, Disposable>
        get() = cacheDisposableMapLazy.value

    private val schedulerLazy: Lazy<Scheduler> = lazy { Schedulers.from(Executors.newSingleThreadExecutor()) }

    private val scheduler: Scheduler
        get() = schedulerLazy.value

    @Synchronized
    fun refreshCache(rxCache: RxCache, key: String, source: Observable<*>) {
        val disposable = cacheDisposableMap[key]
        // Only start a new update when none is running for this key
        if (disposable == null || disposable.isDisposed) {
            // The unchecked cast lets a source of any type use the Any? save path.
            // onErrorResumeNext turns a failure into an empty completion, so a failed refresh just
            // ends.
            val newDisposable = RxCacheHelper.loadRemoteAndSave(rxCache, key, source as Observable<Any?>, CacheTarget.MemoryAndDisk, true)
                    .onErrorResumeNext(Observable.empty())
                    .subscribeOn(scheduler)
                    .subscribe()
            cacheDisposableMap[key] = newDisposable
        }
    }

}
