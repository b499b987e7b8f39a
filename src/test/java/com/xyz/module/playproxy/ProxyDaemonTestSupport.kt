package com.xyz.module.playproxy

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Binds ProxyServiceHelper to a ProxyDaemonService. The build puts the proxy program's stand-in
 * where the app's native libraries lie (lib/ beside the app's code path).
 */
object ProxyDaemonTestSupport {
    fun bindDaemon(app: Application) {
        val service = Robolectric.buildService(ProxyDaemonService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, ProxyDaemonService::class.java), service.onBind(Intent()))
        ProxyServiceHelper.init(app)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
