/*
 * Stores per-entry cache metadata inside the DiskLruCache itself, as one entry keyed
 * "cache_meta_data" holding storeKey:metaString lines. Each change reads the whole map with
 * getAll, edits a copy and rewrites the entry through flush, so a write replaces all earlier
 * metadata. Keys are MD5-hashed by getStoreKey before storage.
 */
package com.xyz.base.utils.diskcache

import android.annotation.SuppressLint
import android.graphics.Bitmap
import androidx.core.graphics.BitmapCompat
import com.jakewharton.disklrucache.DiskLruCache
import com.xyz.base.utils.EncodeUtil
import java.io.Serializable

internal class CacheHelper(private val diskLruCache: DiskLruCache):Serializable {
    companion object {
        private const val serialVersionUID = 20190419L
    }


    /**
     * Writes the map as newline-joined key:meta lines. If edit returns null because the entry is
     * already being edited, the write is skipped but the journal is still flushed. On failure the
     * edit is aborted and the error rethrown.
     */
    private fun flush(map: Map<String, CacheMeta>) {
        val value = map.toList().joinToString(separator = "\n") { "${it.first}:${it.second}" }
        diskLruCache.edit("cache_meta_data")?.run {
            try {
                set(0, "$value\n")
                commit()
            } catch (e: Exception) {
                runCatching { abort() }
                throw e
            }
        }
        diskLruCache.flush()
    }

    fun clear() {
        flush(emptyMap())

    }

    fun getAll(): Map<String, CacheMeta> {
        if (diskLruCache.isClosed) {
            return emptyMap()
        }
        val snapshot = diskLruCache.get("cache_meta_data")
            ?: return emptyMap()
        val str = snapshot.getString(0) ?: return emptyMap()
        // Lines that do not split into exactly two parts on ':' are dropped, including the empty
        // trailing line that flush writes.
        return str
            .split("\n")
            .map { it.trim().split(":") }
            .filter { it.size == 2 }
            .map { it[0] to CacheMeta(it[1]) }
            .toMap()
    }


    fun getCacheMeta(key: String): CacheMeta? {
        return getAll()[getStoreKey(key)]
    }

    fun getStoreKey(key: String): String {
        return EncodeUtil.md5Encode32(key)
    }

    /**
     * 移除一个缓存项的元数据信息
     * @param storeKey
     */
    fun remove(storeKey: String) {
        getAll()
            .toMutableMap()
            .run {
                remove(storeKey)
                flush(this)
            }
    }


    /**
     * Stamps the entry with the current time, so calling update again resets its age for
     * isExpired.
     */
    fun update(key: String, value: Any, defaultCache: Boolean) {
        val meta = getAll()
            .toMutableMap()
            .also { it[getStoreKey(key)] = CacheMeta(value, defaultCache) }

        flush(meta)


    }


    /**
     * Meta string format: timestamp|bitmap byte count (or -1)|flag|type
     */
    class CacheMeta(private val metaStr: String) {

        /**
         * Bitmap is tested before Serializable, so a bitmap always gets type 2 and its byte count,
         * while any other value gets -1, as in "5000|-1|true|1".
         */
        constructor(value: Any, defaultCache: Boolean) : this(
            "${System.currentTimeMillis()}" +
                    "|${if (value is Bitmap) BitmapCompat.getAllocationByteCount(value) else -1}" +
                    "|${defaultCache}" +
                    "|${if (value is Bitmap) 2 else if (value is Serializable) 1 else 0}"
        )

        private fun splitFields() = metaStr.split("|")

        fun isFlagSet() = splitFields()[2].toBoolean()

        fun getType(): Int = splitFields()[3].toInt()

        fun getTimestamp(): Long = splitFields()[0].toLong()

        /**
         * A negative timeout never expires; stamped at 1000 and checked at 6000 with timeout 3000,
         * 5000 > 3000 gives true.
         */
        fun isExpired(timeoutMs: Long): Boolean {
            return System.currentTimeMillis() - getTimestamp() > timeoutMs && timeoutMs >= 0
        }

        override fun equals(other: Any?): Boolean {
            return other is CacheMeta && other.metaStr == metaStr
        }

        override fun hashCode(): Int {
            return metaStr.hashCode()
        }

        @SuppressLint("SimpleDateFormat")
        override fun toString(): String {
            return metaStr
        }
    }
}
