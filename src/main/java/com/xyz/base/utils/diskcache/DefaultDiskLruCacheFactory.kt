/*
 * Opens DiskLruCache instances in per-tag subfolders of the app cache's "svc" directory, each
 * holding one value per entry, and clears them by deleting that directory.
 */
package com.xyz.base.utils.diskcache

import android.content.Context
import com.jakewharton.disklrucache.DiskLruCache
import java.io.File

internal class DefaultDiskLruCacheFactory(
    context: Context,
    private val appVersion: Int = context.packageManager.getPackageInfo(context.packageName, 0).versionCode,
    private val maxSize: Long = 50 * 1024 * 1024L
) : DiskLruCacheFactory {
    private val directory: String

    init {
        directory = File(context.cacheDir, "svc").absolutePath
    }

    override fun open(tag: String): DiskLruCache {
        // Any failure from open becomes null, which the !! turns into a NullPointerException.
        return runCatching { DiskLruCache.open(File(directory, tag), appVersion, 1, maxSize) }.getOrNull()!!
    }

    override fun clear() {
        File(directory).deleteRecursively()
    }


}
