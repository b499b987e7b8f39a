package com.talriren.rxcache.stategy;

import com.talriren.rxcache.RxCache;
import com.talriren.rxcache.data.CacheResult;

import org.reactivestreams.Publisher;

import io.reactivex.Flowable;

import java.lang.reflect.Type;

/**
 * Decides how a value of the given key is answered from the cache and from the source.
 */
public interface IStrategy {

    <T> Publisher<CacheResult<T>> flow(RxCache rxCache, String key, Flowable<T> source, Type type);
}
