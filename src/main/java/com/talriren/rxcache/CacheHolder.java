/*
 * Pairs a cached value with a long timestamp, both held in public, mutable fields.
 */
package com.talriren.rxcache;

public class CacheHolder<T> {

    public T value;
    public long timestamp;

    public CacheHolder(T value, long timestamp) {
        this.value = value;
        this.timestamp = timestamp;
    }

}
