/*
 * Initializes three helpers with the context when Android creates this provider, which happens at
 * process start, before Application.onCreate.
 */
package com.xyz.base.app

import com.xyz.base.app.collect.CompositeExReporter
import com.xyz.base.app.svc.GoodEggChecker
import com.xyz.base.app.yesapi.httpsdns.CompositeDns

class AppInitialContentProvider : DefaultContentProvider() {
    override fun onCreate(): Boolean {
        context?.let {
            GoodEggChecker.init(it)
            CompositeExReporter.init(it)
            CompositeDns.init(it)
        }
        return true
    }
}
