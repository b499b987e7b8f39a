/*
 * Configures Glide for the whole app. The memory cache is replaced by an LRU cache sized by
 * Glide's calculator for one screen. Loads of a GlideUrl into an InputStream go through
 * OkHttpUrlLoader instead of Glide's default loader. Glide's annotation processor finds this class
 * through @GlideModule.
 */
package com.callara.vlive.ext

import android.content.Context

import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.Registry
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.engine.cache.LruResourceCache
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import com.xyz.base.app.ext.glide.OkHttpUrlLoader
import java.io.InputStream

@GlideModule
class XyzGlideModule : AppGlideModule() {

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        super.applyOptions(context, builder)

        // Asking for one screen makes MemorySizeCalculator size the cache to about one full screen
        // of pixels.
        val calculator = MemorySizeCalculator.Builder(context)
            .setMemoryCacheScreens(1.0F) // cache memory size
            .build()

        // 缓存大小
        val customCacheSize = calculator.memoryCacheSize

        // memoryCacheSize is an Int byte count, so it is widened to Long for LruResourceCache.
        builder.setMemoryCache(LruResourceCache(customCacheSize.toLong()))
    }

    /** Glide's URL loads go through OkHttp */
    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {
        registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory())
    }
}
