/*
 * Initializes the service layer when the provider is created: first the security instance, then
 * ServiceProvider, then RxCache, all from the provider's context, and skipped when that context is
 * null.
 */
package com.xyz.base.service

import com.xyz.base.app.DefaultContentProvider
import com.xyz.base.service.rxcache.RxCacheHolder
import com.xyz.base.service.svc.SvcSecInstance

/**
 * 应用启动后的自动回调。用于实现应用初始化
 */
class ServiceInitialContentProvider : DefaultContentProvider() {
    override fun onCreate(): Boolean {
        context?.let {
            SvcSecInstance.init(it)
            ServiceProvider.initialize(it)
            RxCacheHolder.init(context!!)
        }
        return true
    }
}
