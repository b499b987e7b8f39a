/*
 * Keeps a rotating list of base URLs for each Retrofit service interface class, read from a
 * string-array resource, with an optional system property value put in front. init must run first.
 * It only registers one factory per class in create. That factory runs on the first getFirstUrl,
 * getNextUrl or getUrlCount call for the class, and its result is cached in baseUrls. After that,
 * all three getters share the one cached LoopListIterator for that class.
 */
package com.xyz.base.service

import android.content.Context
import com.xyz.base.app.svc.goodEgg
import com.xyz.base.service.app.api.AppService
import com.xyz.base.service.auth.api.AuthServiceInner
import com.xyz.base.service.device.api.DeviceService
import com.xyz.base.service.gcpspeech.api.SpeechService
import com.xyz.base.service.ktv.api.KtvService
import com.xyz.base.service.live.api.EpgService
import com.xyz.base.service.live.api.LiveServiceInner
import com.xyz.base.service.live.api.VLiveService
import com.xyz.base.service.locate.api.LocateService
import com.xyz.base.service.mobile.api.MobileServiceInner
import com.xyz.base.service.ota.api.OTAService
import com.xyz.base.service.product.api.ProductService
import com.xyz.base.service.reporter.api.ReporterService
import com.xyz.base.service.ui_template.api.TemplateService
import com.xyz.base.service.user.api.UserService
import com.xyz.base.service.vod.api.MVodService
import com.xyz.base.service.vod.api.VodService
import com.xyz.base.utils.L
import com.xyz.base.utils.LoopListIterator
import com.xyz.base.utils.SysPropUtil
import com.xyz.base.utils.toLoopListIterator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

object UrlManager {

    private val baseUrls by lazy { ConcurrentHashMap<Class<*>, LoopListIterator<String>>() }
    /**
     * Filled only by init. Before init, or for a class with no entry here, every getter throws at
     * create[clazz]!!.
     */
    private val create by lazy { ConcurrentHashMap<Class<*>, () -> LoopListIterator<String>>() }

    /**
     * VodService and MVodService share vod_base_url but get separate cached iterators, because
     * baseUrls is keyed by class.
     */
    private val classUrlResPairs: List<Pair<Class<*>, Int>> = listOf(
        AuthServiceInner::class.java to R.array.auth_base_url,
        LiveServiceInner::class.java to R.array.live_base_url,
        MobileServiceInner::class.java to R.array.mobile_base_url,
        ProductService::class.java to R.array.product_base_url,
        AppService::class.java to R.array.app_base_url,
        LocateService::class.java to R.array.ip_api_base_url,
        VodService::class.java to R.array.vod_base_url,
        MVodService::class.java to R.array.vod_base_url,
        UserService::class.java to R.array.user_base_url,
        VLiveService::class.java to R.array.vlive_base_url,
        EpgService::class.java to R.array.epg_base_url,
        TemplateService::class.java to R.array.ui_base_url,
        DeviceService::class.java to R.array.device_base_url,
        OTAService::class.java to R.array.ota_base_url,
        ReporterService::class.java to R.array.reporter_base_url,
        SpeechService::class.java to R.array.speech_base_url,
        KtvService::class.java to R.array.ktv_base_url
    )

    private fun <K, V> ConcurrentMap<K, V>.getOrCreate(key: K, function: () -> V): V {
        // Locks on the UrlManager class object, so the lookup and the factory call run once per
        // key; putIfAbsent still keeps any value that is already stored.
        synchronized(UrlManager::class.java) {
            var result: V? = this[key]
            if (result == null) {
                result = function()
                val old = putIfAbsent(key, result!!)
                if (old != null) {
                    result = old
                }
            }
            return result!!
        }
    }

    fun getFirstUrl(clazz: Class<*>): String {
        return baseUrls.getOrCreate(clazz, create[clazz]!!)
            ?.current()
            .goodEgg() ?: ""
    }

    fun getNextUrl(clazz: Class<*>): String {
        // Moves the same cached iterator that getFirstUrl and getUrlCount read.
        return baseUrls.getOrCreate(clazz, create[clazz]!!)
            ?.next()
            .goodEgg() ?: ""
    }

    fun getUrlCount(clazz: Class<*>): Int {
        // Returns 0 only when the cached iterator is null; the count includes the system property
        // URL when one was prepended.
        return baseUrls.getOrCreate(clazz, create[clazz]!!)?.size() ?: 0
    }

    fun init(context: Context) {
        val res = context.resources
        synchronized(this) {
            for (p in classUrlResPairs) {
                // Calling init again replaces the factory but not an iterator already cached in
                // baseUrls.
                create[p.first] = {
                    val list = res.getStringArray(p.second).toMutableList()
                    val prop = "persist.sys." + res.getResourceEntryName(p.second)
                    val sysNetUrl = SysPropUtil.getProperty(prop, "")
                    if (!sysNetUrl.isBlank()) {
                        // Example: for R.array.auth_base_url the property is
                        // persist.sys.auth_base_url, and a non-blank value there becomes the first
                        // URL, ahead of the resource entries.
                        list.add(0, sysNetUrl)
                    }
                    L.log("${p.first.simpleName}'s urls: ${list.joinToString()}")
                    list.toLoopListIterator()!!
                }
            }
        }
    }
}
