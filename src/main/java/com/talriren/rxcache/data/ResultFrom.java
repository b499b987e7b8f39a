package com.talriren.rxcache.data;

/**
 * Where a {@link CacheResult} came from.
 */
public enum ResultFrom {
    Remote, Memory, Disk
}
