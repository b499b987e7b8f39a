package com.talriren.rxcache.data;

/**
 * A value with its key, where it came from and when it was stored (ms; the load time for a
 * remote value).
 */
public class CacheResult<T> {
    private final ResultFrom from;
    private final String key;
    private final T data;
    private final long timestamp;

    public CacheResult(ResultFrom from, String key, T data) {
        this(from, key, data, System.currentTimeMillis());
    }

    public CacheResult(ResultFrom from, String key, T data, long timestamp) {
        this.from = from;
        this.key = key;
        this.data = data;
        this.timestamp = timestamp;
    }

    public ResultFrom getFrom() {
        return from;
    }

    public String getKey() {
        return key;
    }

    public T getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "CacheResult{from=" + from + ", key='" + key + "', data=" + data + ", timestamp=" + timestamp + "}";
    }
}
