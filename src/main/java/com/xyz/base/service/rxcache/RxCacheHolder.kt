/*
 * Holds the single RxCache instance, and init must run before getRxCache because reading the
 * lateinit field earlier throws. init puts the disk cache in an api-cache folder under the app
 * cache directory and gives the builder the app version code.
 */
package com.xyz.base.service.rxcache

import android.content.Context

import com.xyz.base.utils.PackageUtils
import com.talriren.rxcache.RxCache
import com.talriren.rxcache.diskconverter.SerializableDiskConverter

import java.io.File

object RxCacheHolder {
    private lateinit var rxCache: RxCache
    fun getRxCache(): RxCache {
        return rxCache
    }

    fun init(context: Context) {
        val builder = RxCache.Builder()
        builder.appVersion(PackageUtils.getVersionCode(context, context.packageName).toInt())
        val cacheDir = context.cacheDir
        val cachePath = cacheDir.path + File.separator + "api-cache"
        builder.diskDir(File(cachePath))
        builder.diskConverter(SerializableDiskConverter())
        // 50 × 1024 × 1024 = 52,428,800 bytes.
        builder.diskMax(50 * 1024 * 1024)
        builder.memoryMax(0)
        rxCache = builder.build()
    }
}
