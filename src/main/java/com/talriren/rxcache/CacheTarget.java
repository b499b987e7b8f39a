/*
 * Picks which cache levels a save writes; MemoryAndDisk answers true to both checks.
 */
package com.talriren.rxcache;

/**
 * Where {@link RxCache#save} stores a value.
 */
public enum CacheTarget {
    Memory, Disk, MemoryAndDisk;

    public boolean supportMemory() {
        return this == Memory || this == MemoryAndDisk;
    }

    public boolean supportDisk() {
        return this == Disk || this == MemoryAndDisk;
    }
}
