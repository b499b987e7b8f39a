/*
 * Builds RxJava streams that read entries through RxCache and wrap remote results as CacheResult
 * values marked Remote, writing each one into the cache. Local and remote loads can each turn
 * errors into an empty stream instead. The Observable remote path starts the save as a side effect
 * inside map and never waits for it, keeping one save subscription per key in a shared static map.
 * The async Flowable path instead chains the save into the stream, so each item is emitted only
 * after its save finishes or fails.
 */
package com.talriren.rxcache;

import android.annotation.SuppressLint;

import com.xyz.base.utils.L;
import com.talriren.rxcache.data.CacheResult;
import com.talriren.rxcache.data.ResultFrom;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.annotations.NonNull;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ConcurrentModificationException;
import java.util.concurrent.ConcurrentHashMap;

import org.reactivestreams.Publisher;

public class RxCacheHelper {

    /**
     * This map is static, so all callers and threads share it. It holds the latest save
     * subscription for each key, and a newer save for the same key disposes the older one.
     */
    private static ConcurrentHashMap<String, Disposable> disposables = new ConcurrentHashMap<>();

    /**
     * 加载本地数据
     *
     * @param emptyOnError true:发生异常时返回空数据，false:异常继续向下传递
     */
    public static <T> Observable<CacheResult<T>> loadLocal(final RxCache cache, final String key, Type type, boolean emptyOnError) {
        // The load is subscribed on the io scheduler, so the read does not run on the subscribing
        // thread.
        Observable<CacheResult<T>> loadLocalObservable = cache.<T>load(key, type)
                .subscribeOn(Schedulers.io());
        // With emptyOnError, a failed load just completes with no items, so the subscriber sees
        // completion instead of an error.
        if (emptyOnError) {
            loadLocalObservable = loadLocalObservable.onErrorResumeNext(new Function<Throwable, ObservableSource<? extends CacheResult<T>>>() {
                @Override
                public ObservableSource<? extends CacheResult<T>> apply(@NonNull Throwable throwable) throws Exception {
                    return Observable.empty();
                }
            });
        }
        return loadLocalObservable;
    }

    public static <T> Flowable<CacheResult<T>> loadLocalFlowable(final RxCache cache, final String key, Type type, boolean emptyOnError) {
        // No scheduler is set here, so the load runs wherever the returned Flowable or the
        // caller's pipeline places it.
        Flowable<CacheResult<T>> loadLocalObservable = cache.loadFlowable(key, type);
        if (emptyOnError) {
            loadLocalObservable = loadLocalObservable.onErrorResumeNext(new Function<Throwable, Publisher<? extends CacheResult<T>>>() {
                @Override
                public Publisher<? extends CacheResult<T>> apply(@NonNull Throwable throwable) throws Exception {
                    return Flowable.empty();
                }
            });
        }
        return loadLocalObservable;
    }

    /**
     * 加载远程数据，并且加入局存储
     *
     * @param cache        RxCache
     * @param key          缓存的key
     * @param source       远程加载的动作
     * @param emptyOnError true:loadRemote失败不会抛出异常使缓存事件终止，False:近程加载失败则事件终结
     */
    public static <T> Observable<CacheResult<T>> loadRemoteAndSave(final RxCache cache, final String key, Observable<T> source, final CacheTarget target, boolean emptyOnError) {

        // Each remote item is mapped at once. Its save runs separately on the io scheduler, and
        // the outcome of that save neither delays nor changes the emitted value.
        Observable<CacheResult<T>> loadRemoteObservable = source.map(new Function<T, CacheResult<T>>() {
            @SuppressLint("CheckResult")
            @Override
            public CacheResult<T> apply(@NonNull final T result) throws Exception {

                L.debug("[RxCache] loadRemote result=" + result);

                //保存到本地
                Disposable disposable = cache.save(key, result, target)
                        .subscribeOn(Schedulers.io())
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(@NonNull Boolean aBoolean) throws Exception {
                                L.debug("[RxCache] save status => " + aBoolean);
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(@NonNull Throwable throwable) throws Exception {
                                // A ConcurrentModificationException is logged as a warning that
                                // points to a synchronized cache strategy. Any other save error is
                                // logged as an error.
                                if (throwable instanceof ConcurrentModificationException) {
                                    L.warn("[RxCache] Save failed, please use a synchronized cache strategy :", throwable);
                                } else {
                                    L.error("[RxCache] " + throwable);
                                }
                            }
                        });
                // Any save still tracked for this key is disposed before the new one is stored.
                // This keeps the map at one entry per key.
                Disposable old = disposables.remove(key);
                if (old != null) {
                    old.dispose();
                }
                disposables.put(key, disposable);

                // This result is emitted whether or not the save later succeeds.
                return new CacheResult<>(ResultFrom.Remote, key, result);
            }
        });

        // Only errors from the source or from this map step are swallowed here, since save errors
        // are handled inside the save subscription.
        if (emptyOnError) {
            loadRemoteObservable = loadRemoteObservable.onErrorResumeNext(new Function<Throwable, ObservableSource<? extends CacheResult<T>>>() {
                @Override
                public ObservableSource<? extends CacheResult<T>> apply(@NonNull Throwable throwable) throws Exception {
                    return Observable.empty();
                }
            });
        }

        return loadRemoteObservable;

    }

    public static <T> Flowable<CacheResult<T>> loadRemoteAndSaveFlowable(final RxCache cache, final String key, Flowable<T> source, final CacheTarget target, boolean emptyOnError) {

        // The Flowable is converted to an Observable to reuse the fire-and-forget save path, then
        // converted back. BUFFER queues items without bound when downstream requests fewer than
        // the source emits.
        final Flowable<CacheResult<T>> loadRemoteObservable = loadRemoteAndSave(cache, key, source.toObservable(), target, emptyOnError)
                .toFlowable(BackpressureStrategy.BUFFER);

        return loadRemoteObservable;

    }

    public static <T> Flowable<CacheResult<T>> loadRemoteAndSaveFlowableAsync(final RxCache cache, final String key, Flowable<T> source, final CacheTarget target, boolean emptyOnError) {
        //保存到本地
        Flowable<CacheResult<T>> loadRemoteFlowable = source.flatMap(new Function<T, Publisher<CacheResult<T>>>() {
            // flatMap subscribes to saveResult for each item. If several items are saving at once,
            // their results can arrive out of source order.
            @Override
            public Publisher<CacheResult<T>> apply(@NonNull T result) throws Exception {
                return saveResult(cache, key, result, target);
            }
        });

        // Save failures are already turned into results by saveResult, so this mainly swallows
        // errors from the source.
        if (emptyOnError) {
            loadRemoteFlowable = loadRemoteFlowable.onErrorResumeNext(new Function<Throwable, Publisher<? extends CacheResult<T>>>() {
                @Override
                public Publisher<? extends CacheResult<T>> apply(@NonNull Throwable throwable) throws Exception {
                    return Flowable.empty();
                }
            });
        }

        return loadRemoteFlowable;

    }

    public static <T> Flowable<CacheResult<T>> saveResult(final RxCache cache, final String key, final T result, final CacheTarget target) {
        // Each Boolean from saveFlowable becomes one CacheResult, and its value is ignored, so
        // true and false both yield the result. If saveFlowable completes without emitting,
        // nothing is emitted for this item.
        return cache.saveFlowable(key, result, target).map(new Function<Boolean, CacheResult<T>>() {
            @Override
            public CacheResult<T> apply(@NonNull Boolean aBoolean) throws Exception {
                return new CacheResult<>(ResultFrom.Remote, key, result);
            }
        }).onErrorReturn(new Function<Throwable, CacheResult<T>>() {
            @Override
            public CacheResult<T> apply(@NonNull Throwable throwable) throws Exception {
                return new CacheResult<>(ResultFrom.Remote, key, result);
            }
        });
    }
}
