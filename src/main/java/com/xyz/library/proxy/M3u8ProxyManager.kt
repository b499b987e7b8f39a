package com.xyz.library.proxy

import android.content.Context
import com.xyz.lib.server.HealthChecker
import com.xyz.lib.server.LocalServerManager

/**
 * M3U8 Video Proxy Manager.
 *
 * Internally registers [VodRequestHandler] to the shared LocalServerManager
 * and exposes convenience APIs for building M3U8 proxy URLs.
 *
 * Lifecycle:
 * 1. [init]     – register the request handler
 * 2. [isServerRunning] – check if Proxy Server started successfully
 * 3. [getProxyUrl]– build proxied m3u8 URL
 */
object M3u8ProxyManager {

    /**
     * Register the M3U8 request handler to the shared server.
     */
    fun init(context: Context) {
        // The application context is stored, so the handler never holds on to an Activity.
        LocalServerManager.addRequestHandler(VodRequestHandler(context.applicationContext))
    }

    /** `true` if the proxy server is currently running. */
    val isServerRunning: Boolean
        get() = LocalServerManager.isRunning()

    /** The port the proxy server is listening on. */
    val port: Int
        get() = LocalServerManager.getPort()

    fun setFilenameBuilder(filenameBuilder: ProxyUrl.FilenameBuilder) {
        ProxyUrl.setFilenameBuilder(filenameBuilder)
    }

    fun getProxyUrl(m3u8Url: String): String? {
        if (isServerRunning) {
            // The normal proxy URL also needs the server's health to be GOOD, otherwise it returns
            // null. The force-cache URL below only needs the server to be running.
            if (LocalServerManager.getHealthState() != HealthChecker.HealthState.GOOD) return null
            return ProxyUrl.buildProxyUrl(port, m3u8Url, ProxyUrl.Type.M3U8, ProxyUrl.Strategy.CACHE_NETWORK)
        }
        return null
    }

    fun getForceCacheUrl(m3u8Url: String): String? {
        if (isServerRunning) {
            return ProxyUrl.buildProxyUrl(port, m3u8Url, ProxyUrl.Type.M3U8, ProxyUrl.Strategy.CACHE_FORCE)
        }
        return null
    }

    /** Start the shared server if it is not already running. */
    fun startServerIfNeeded() {
        // The check avoids a start call when the shared server is already up.
        if (!isServerRunning) {
            LocalServerManager.ensureRunning()
        }
    }
}
