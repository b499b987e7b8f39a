/*
 * Connects OkHttp to Glide's model loading. The Factory supplies a loader, and each loader turns a
 * GlideUrl into a fetcher that performs the request.
 */
package com.xyz.base.app.ext.glide

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory
import java.io.InputStream
import okhttp3.OkHttpClient

/**
 * Glide 使用 OkHttp 请求网络图片
 * 若 App 的网络请求已使用 OkHttp 框架，可采用此方式请求图片，以方便统一处理请求头等
 */
class OkHttpUrlLoader(private val client: okhttp3.Call.Factory) : ModelLoader<GlideUrl, InputStream> {
 
    override fun buildLoadData(model: GlideUrl, width: Int,
                               height: Int, options: Options): ModelLoader.LoadData<InputStream>? {
        // The model itself serves as the cache key, and every load gets a new fetcher.
        return ModelLoader.LoadData(model, OkHttpStreamFetcher(client, model))
    }
 
    override fun handles(url: GlideUrl): Boolean {
        return true
    }
 
    class Factory @JvmOverloads constructor(private val client: okhttp3.Call.Factory = getOrCreateClient()!!) : ModelLoaderFactory<GlideUrl, InputStream> {
 
        override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<GlideUrl, InputStream> {
            return OkHttpUrlLoader(client)
        }
 
        /**
         * Nothing is released here, so the shared client outlives the factory.
         */
        override fun teardown() { }
 
        companion object {
            @Volatile
            private var defaultClient: okhttp3.Call.Factory? = null
 
            // 懒加载创建默认的 OkHttpClient
            private fun getOrCreateClient(): okhttp3.Call.Factory? {
                // A double-checked lock on the class with a volatile field, so concurrent callers
                // create at most one client.
                if (defaultClient == null) {
                    synchronized(Factory::class.java) {
                        if (defaultClient == null) {
                            defaultClient = OkHttpClient()
                        }
                    }
                }
                return defaultClient
            }
        }
    }
}
