/*
 * Caches values under string keys in up to two levels and exposes reads and writes as RxJava
 * streams. get returns a memory hit at once; a disk hit is decoded by the converter and copied
 * into memory. put stamps the value with the current time and stores it in the levels its
 * CacheTarget allows. It commits the disk entry only when the converter reports success. Both are
 * synchronized on the cache, and the stream methods run them only on subscription.
 */
package com.talriren.rxcache;

import android.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.talriren.rxcache.data.CacheResult;
import com.talriren.rxcache.data.ResultFrom;
import com.talriren.rxcache.diskconverter.IDiskConverter;
import com.talriren.rxcache.diskconverter.SerializableDiskConverter;
import com.talriren.rxcache.stategy.IStrategy;
import com.xyz.base.utils.EncodeUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.Observable;

/**
 * A two-level cache of values by key: an in-memory LRU of {@link CacheHolder}s (memoryMax entries;
 * none when 0) over a DiskLruCache in diskDir (diskMax bytes; entry value 0 = the converted
 * value, value 1 = its timestamp in ms). The disk cache is dropped when appVersion changes.
 */
public class RxCache {

    private final LruCache<String, CacheHolder<Object>> memory;
    private final DiskLruCache disk;
    private final IDiskConverter converter;

    private RxCache(Builder builder) {
        // LruCache counts entries by default, so memoryMax is an entry count; 0 or less leaves
        // memory null and every memory step below is skipped.
        memory = builder.memoryMax > 0 ? new LruCache<>(builder.memoryMax) : null;
        converter = builder.diskConverter != null ? builder.diskConverter : new SerializableDiskConverter();
        DiskLruCache d = null;
        if (builder.diskDir != null) {
            try {
                // Two values per entry; if opening fails the cache works from memory alone, with
                // disk left null instead of failing construction.
                d = DiskLruCache.open(builder.diskDir, builder.appVersion, 2, builder.diskMax);
            } catch (IOException e) {
                com.xyz.base.utils.L.warn("[RxCache] disk cache unavailable: " + builder.diskDir, e);
            }
        }
        disk = d;
    }

    private static String diskKey(String key) {
        // The MD5 hex digest turns any string key into a fixed 32-character disk entry name.
        return EncodeUtil.INSTANCE.md5Encode32(key);
    }

    /** The cached value of key (memory first, then disk), or null */
    @SuppressWarnings("unchecked")
    synchronized <T> CacheResult<T> get(String key, Type type) throws IOException {
        if (memory != null) {
            CacheHolder<Object> holder = memory.get(key);
            if (holder != null) {
                // Reports the store time kept with the value, not the read time.
                return new CacheResult<>(ResultFrom.Memory, key, (T) holder.value, holder.timestamp);
            }
        }
        if (disk == null) {
            return null;
        }
        DiskLruCache.Snapshot snapshot = disk.get(diskKey(key));
        if (snapshot == null) {
            return null;
        }
        try {
            // A non-numeric timestamp throws before value 0 is read; finally still closes the
            // snapshot.
            long timestamp = Long.parseLong(snapshot.getString(1));
            InputStream in = snapshot.getInputStream(0);
            T value = converter.load(in, type);
            // A null from the converter counts as a miss and is not copied into memory.
            if (value == null) {
                return null;
            }
            if (memory != null) {
                // Copying the hit into memory with its original timestamp makes the next get for
                // this key a memory hit.
                memory.put(key, new CacheHolder<>(value, timestamp));
            }
            return new CacheResult<>(ResultFrom.Disk, key, value, timestamp);
        } finally {
            snapshot.close();
        }
    }

    /** Stores value under key in the target's levels; false when the disk write fails */
    synchronized <T> boolean put(String key, T value, CacheTarget target) throws IOException {
        // One timestamp for both levels, so memory and disk report the same store time.
        long timestamp = System.currentTimeMillis();
        if (memory != null && target.supportMemory()) {
            memory.put(key, new CacheHolder<>(value, timestamp));
        }
        if (disk == null || !target.supportDisk()) {
            // True when no disk write is needed: no disk cache or a memory-only target.
            return true;
        }
        DiskLruCache.Editor editor = disk.edit(diskKey(key));
        // DiskLruCache returns no editor while another edit of this entry is open; that counts as
        // a failed write.
        if (editor == null) {
            return false;
        }
        boolean written;
        try {
            OutputStream out = editor.newOutputStream(0);
            try {
                written = converter.writer(out, value);
            } finally {
                out.close();
            }
        } catch (IOException | RuntimeException e) {
            // Aborting frees the entry for later edits and drops the partial write before the
            // exception reaches the subscriber.
            editor.abort();
            throw e;
        }
        if (written) {
            // The timestamp is set only after the value was written; commit publishes both values
            // together and flush writes the journal.
            editor.set(1, String.valueOf(timestamp));
            editor.commit();
            disk.flush();
        } else {
            // Aborting keeps whatever entry was there before.
            editor.abort();
        }
        return written;
    }

    /** The cached value of key, or no item when nothing is cached */
    public <T> Observable<CacheResult<T>> load(final String key, final Type type) {
        // Runs get once per subscription on the subscribing thread; a miss becomes an empty stream
        // and an IOException becomes onError.
        return Observable.defer(() -> {
            CacheResult<T> result = get(key, type);
            return result == null ? Observable.<CacheResult<T>>empty() : Observable.just(result);
        });
    }

    public <T> Flowable<CacheResult<T>> loadFlowable(final String key, final Type type) {
        // At most one item is emitted, so the buffer holds at most one.
        return this.<T>load(key, type).toFlowable(BackpressureStrategy.BUFFER);
    }

    public <T> Observable<Boolean> save(final String key, final T value, final CacheTarget target) {
        // Each subscription runs put again, storing with a fresh timestamp.
        return Observable.fromCallable(() -> put(key, value, target));
    }

    public <T> Flowable<Boolean> saveFlowable(final String key, final T value, final CacheTarget target) {
        return save(key, value, target).toFlowable(BackpressureStrategy.BUFFER);
    }

    /** Runs the upstream (the source) through the strategy for this key */
    public <T> FlowableTransformer<T, CacheResult<T>> transformFlowable(final String key, final Type type, final IStrategy strategy) {
        // The strategy decides how cache and source are combined; fromPublisher wraps the
        // Publisher it returns.
        return upstream -> Flowable.fromPublisher(strategy.flow(RxCache.this, key, upstream, type));
    }

    public static final class Builder {
        private int appVersion = 1;
        /**
         * Without a directory no disk cache is opened.
         */
        private File diskDir;
        private IDiskConverter diskConverter;
        /**
         * 50 × 1024 × 1024 = 52,428,800 bytes by default.
         */
        private long diskMax = 50 * 1024 * 1024L;
        /**
         * 0 by default, so memory caching stays off unless a positive count is set.
         */
        private int memoryMax;

        public Builder appVersion(int appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public Builder diskDir(File diskDir) {
            this.diskDir = diskDir;
            return this;
        }

        public Builder diskConverter(IDiskConverter diskConverter) {
            this.diskConverter = diskConverter;
            return this;
        }

        public Builder diskMax(long diskMax) {
            this.diskMax = diskMax;
            return this;
        }

        public Builder memoryMax(int memoryMax) {
            this.memoryMax = memoryMax;
            return this;
        }

        public RxCache build() {
            // The disk cache is opened here, reading its journal on the calling thread.
            return new RxCache(this);
        }
    }
}
