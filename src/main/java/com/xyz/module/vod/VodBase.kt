/*
 * Initializes the dispatch result cache with the application context rather than the caller's
 * context.
 */
package com.xyz.module.vod

import android.content.Context

import com.xyz.base.service.vod.DispatchResultCacheRx

object VodBase {
    // 初始化调度缓存
    fun initDispatchCache(context: Context) {
        DispatchResultCacheRx.init(context.applicationContext)
    }
}
