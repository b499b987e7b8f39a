package com.xyz.base.utils.diskcache

import android.content.Context
import com.jakewharton.disklrucache.DiskLruCache
import com.xyz.base.utils.L
import com.xyz.base.utils.kt.toByteArray2
import java.io.ObjectInputStream
import java.io.Serializable

/**
 * A named disk cache of Serializable values over a DiskLruCache from the factory; each entry's
 * metadata (time written, type) is kept by CacheHelper, which getUnexpired reads.
 */
class EzCache private constructor(private val name: String, private val diskLruCache: DiskLruCache) {
    private val helper = CacheHelper(diskLruCache)

    val isClosed: Boolean get() = diskLruCache.isClosed

    /** Stores [value] under [key]; false when it isn't Serializable or can't be written */
    @Synchronized
    fun put(key: String, value: Any): Boolean {
        if (value !is Serializable) return false
        return try {
            val editor = diskLruCache.edit(helper.getStoreKey(key)) ?: return false
            try {
                editor.newOutputStream(0).use { it.write(value.toByteArray2()) }
                editor.commit()
            } catch (e: Exception) {
                runCatching { editor.abort() }
                throw e
            }
            helper.update(key, value, false)
            debug("put $key")
            true
        } catch (e: Exception) {
            L.warn("EzCache($name) put $key", e)
            false
        }
    }

    fun <T> put(key: String, list: List<T>): Boolean = put(key, ArrayList(list) as Any)

    /** The value stored under [key], null when there is none or it can't be read */
    @Synchronized
    fun get(key: String): Any? = try {
        diskLruCache.get(helper.getStoreKey(key))?.use { snapshot ->
            ObjectInputStream(snapshot.getInputStream(0)).use { it.readObject() }
        }
    } catch (e: Exception) {
        L.warn("EzCache($name) get $key", e)
        null
    }.also { debug("get $key: ${it != null}") }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, default: T?): T? = (get(key) as? T) ?: default

    fun <T> getOrDefault(key: String, default: List<T>): List<T> = get<List<T>>(key, default) ?: default

    fun getString(key: String, default: String): String = get(key) as? String ?: default

    fun putString(key: String, value: String): Boolean = put(key, value)

    /**
     * The value under [key] if it was written less than [timeoutMs] ago (a negative timeout
     * never expires), else [default]; an expired entry is removed when [removeExpired].
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getUnexpired(key: String, timeoutMs: Long, removeExpired: Boolean, default: T?): T? {
        val meta = helper.getCacheMeta(key) ?: return default
        if (meta.isExpired(timeoutMs)) {
            if (removeExpired) remove(key)
            return default
        }
        return (get(key) as? T) ?: default
    }

    fun contains(key: String): Boolean = diskLruCache.get(helper.getStoreKey(key))?.use { true } ?: false

    @Synchronized
    fun remove(key: String): Boolean {
        helper.remove(helper.getStoreKey(key))
        return diskLruCache.remove(helper.getStoreKey(key))
    }

    /** Removes every entry of this cache */
    @Synchronized
    fun clear() {
        helper.getAll().keys.forEach { diskLruCache.remove(it) }
        helper.clear()
    }

    fun close() {
        synchronized(caches) {
            caches.remove(name)
            diskLruCache.close()
        }
    }

    private fun debug(msg: String) {
        if (debug) L.debug("EzCache($name) $msg")
    }

    companion object {
        private val caches = HashMap<String, EzCache>()
        private var factory: DiskLruCacheFactory? = null
        private var debug = false

        fun setDebug(debug: Boolean) {
            this.debug = debug
        }

        fun setFactory(factory: DiskLruCacheFactory) {
            this.factory = factory
        }

        /** Sets the default factory (cacheDir/svc) unless one is set already */
        fun init(context: Context) {
            if (factory == null) factory = DefaultDiskLruCacheFactory(context.applicationContext)
        }

        /** The cache of this name, opened on first use (and again after close) */
        fun open(name: String): EzCache = synchronized(caches) {
            caches[name]?.takeIf { !it.isClosed } ?: EzCache(
                name,
                (factory ?: throw IllegalStateException("EzCache: no factory, call init or setFactory first")).open(name)
            ).also { caches[name] = it }
        }

        fun getCache(name: String): EzCache = open(name)

        fun get(name: String): EzCache = open(name)

        /** Closes every cache and deletes all their files */
        fun clear() = synchronized(caches) {
            caches.values.toList().forEach { it.diskLruCache.close() }
            caches.clear()
            factory?.clear()
        }
    }
}
