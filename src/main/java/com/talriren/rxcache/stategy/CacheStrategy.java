package com.talriren.rxcache.stategy;

import com.talriren.rxcache.CacheTarget;
import com.talriren.rxcache.RxCache;
import com.talriren.rxcache.RxCacheHelper;
import com.talriren.rxcache.data.CacheResult;
import com.talriren.rxcache.data.ResultFrom;

import org.reactivestreams.Publisher;

import io.reactivex.Flowable;

import java.lang.reflect.Type;

/**
 * The strategies {@link RxCache#transformFlowable} runs. Remote values are saved to memory and disk.
 */
public final class CacheStrategy {

    private CacheStrategy() {
    }

    /** The source alone, nothing saved */
    public static IStrategy none() {
        return new IStrategy() {
            @Override
            public <T> Publisher<CacheResult<T>> flow(RxCache rxCache, final String key, Flowable<T> source, Type type) {
                return source.map(t -> new CacheResult<>(ResultFrom.Remote, key, t));
            }
        };
    }

    /** The source, each value saved; a source error is passed on */
    public static IStrategy onlyRemote() {
        return new IStrategy() {
            @Override
            public <T> Publisher<CacheResult<T>> flow(RxCache rxCache, String key, Flowable<T> source, Type type) {
                return RxCacheHelper.loadRemoteAndSaveFlowable(rxCache, key, source, CacheTarget.MemoryAndDisk, false);
            }
        };
    }

    /** The cached value; the source (saved) only when nothing is cached */
    public static IStrategy onlyCache() {
        return new IStrategy() {
            @Override
            public <T> Publisher<CacheResult<T>> flow(RxCache rxCache, String key, Flowable<T> source, Type type) {
                return RxCacheHelper.<T>loadLocalFlowable(rxCache, key, type, true)
                        .switchIfEmpty(RxCacheHelper.loadRemoteAndSaveFlowable(rxCache, key, source, CacheTarget.MemoryAndDisk, false));
            }
        };
    }

    /**
     * The cached value if there is one, then the source's (saved). A source error is passed on
     * only when nothing was cached.
     */
    public static IStrategy cacheAndRemote() {
        return new IStrategy() {
            @Override
            public <T> Publisher<CacheResult<T>> flow(final RxCache rxCache, final String key, final Flowable<T> source, Type type) {
                return RxCacheHelper.<T>loadLocalFlowable(rxCache, key, type, true)
                        .toList()
                        .toFlowable()
                        .concatMap(cached -> Flowable.fromIterable(cached).concatWith(
                                RxCacheHelper.loadRemoteAndSaveFlowable(rxCache, key, source, CacheTarget.MemoryAndDisk, !cached.isEmpty())));
            }
        };
    }
}
