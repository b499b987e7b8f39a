/*
 * Connects the tvbus init proxy to the shared local server: init adds the handler, and start
 * brings the server up if it is down. The URL getters return loopback addresses on the server's
 * current port, or null while it is not running.
 */
package com.xyz.module.tvbus.proxy

import android.content.Context
import com.xyz.lib.server.LocalServerManager

/**
 * Registers the tvbus init proxy handler on the local server and exposes its local URLs.
 */
object TvbusProxyManager {

    fun init(context: Context) {
        LocalServerManager.addRequestHandler(TvbusInitHandler(context))
    }

    fun start() {
        if (!LocalServerManager.isRunning()) {
            LocalServerManager.ensureRunning()
        }
    }

    val authUrl: String?
        get() {
            if (isAvailable()) return "http://127.0.0.1:${LocalServerManager.getPort()}/tvbus/auth"

            return null
        }

    val mkbrokerUrl: String?
        get() {
            if (isAvailable()) return "http://127.0.0.1:${LocalServerManager.getPort()}/tvbus/mkbroker"

            return null
        }

    fun isAvailable() = LocalServerManager.isRunning()

}
