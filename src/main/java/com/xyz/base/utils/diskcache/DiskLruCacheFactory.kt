/*
 * Contract for opening a DiskLruCache by tag and clearing stored caches.
 */
package com.xyz.base.utils.diskcache

import com.jakewharton.disklrucache.DiskLruCache

interface DiskLruCacheFactory {
    fun open(tag: String): DiskLruCache

    fun clear()
}
