/*
 * Bound service that hands out per-key UDP proxies and m3u8 preloaders through an AIDL binder.
 * Per-key flags in the "proxy_cfg" preferences decide whether a url is first relayed through a
 * UdpProxy and then mapped through the M3u8ProxyManager server. The final url goes back through
 * IAgentCallback.onMessage. getProxy caches one proxy per key, while getPreloader makes a new
 * preloader on every call; onDestroy stops both kinds.
 */
package com.xyz.module.playproxy

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.content.edit
import com.xyz.base.utils.L
import com.xyz.library.proxy.M3u8Preloader
import com.xyz.library.proxy.M3u8ProxyManager

internal class ProxyDaemonService : Service() {

    /**
     * Null is a valid key. Access is guarded by locking this map itself.
     */
    private val mProxies by lazy { mutableMapOf<String?, IProxy>() }
    /**
     * Every preloader handed out is kept so that onDestroy can stop it; nothing removes one
     * earlier.
     */
    private val mPreloaders by lazy { mutableListOf<IPreloader>() }
    /**
     * Holds the "_udp_enable" and "_m3u8_enable" booleans per proxy key; a missing entry reads as
     * true.
     */
    private val mProxySp by lazy { getSharedPreferences("proxy_cfg", MODE_PRIVATE) }

    override fun onBind(intent: Intent): IBinder = ProxyServiceBinderImpl()

    override fun onCreate() {
        super.onCreate()
        val manager = M3u8ProxyManager
        // init gets the service as context before startServerIfNeeded is called.
        manager.init(this)
        manager.startServerIfNeeded()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The keyed proxies and every preloader are stopped here.
        synchronized(mProxies) {
            mProxies.values.forEach {
                it.stop()
            }
        }
        synchronized(mPreloaders) {
            mPreloaders.forEach {
                it.stop()
            }
            mPreloaders.clear()
        }
    }

    private inner class ProxyServiceBinderImpl : IProxyService.Stub() {

        /**
         * Get-or-create runs under the map lock, so two binder calls with the same key cannot
         * create two proxies.
         */
        override fun getProxy(key: String?): IProxy {
            return synchronized(mProxies) {
                mProxies[key] ?: AidlUdpProxy(key = key).also {
                    mProxies[key] = it
                }
            }
        }

        /**
         * Always creates a new preloader, even for a url seen before, and registers it for
         * onDestroy.
         */
        override fun getPreloader(url: String?): IPreloader {
            return AidlM3u8Preloader(url).also {
                synchronized(mPreloaders) {
                    mPreloaders.add(it)
                }
            }
        }

    }

    private inner class AidlM3u8Preloader(private val url: String?) : IPreloader.Stub() {

        /**
         * Each preloader owns its own UdpProxy, separate from those of the keyed proxies.
         */
        private val udpProxy = UdpProxy(this@ProxyDaemonService)
        private var preloader: M3u8Preloader? = null
        /**
         * preload resets this to false, so a stopped preloader can be used again.
         */
        @Volatile
        private var stopped = false
        /**
         * The udp flag is written by the proxies under their own keys (setMuted), never under a
         * preloader's: preloading goes through the udp proxy unless a proxy has turned udp off.
         */
        private fun isUdpEnable() = mProxySp.all.none { it.key.endsWith("_udp_enable") && it.value == false }

        /**
         * Example: if any proxy has called setMuted(false), isUdpEnable is false here, so the else
         * branch preloads the given url directly with no udp relay.
         */
        override fun preload(url: String?, startTime: Long, before: Int) {
            if (url == null) return
            stopped = false
            if (isUdpEnable()) {
                // Preloading uses the url that start delivers. preloader is set only when that
                // callback runs, and the callback does nothing after an earlier stop().
                udpProxy.start(url) {
                    synchronized(this@AidlM3u8Preloader) {
                        if (stopped) return@start
                        val m3u8Preloader = M3u8Preloader(it).apply {
                            setPreloadRange(before, 2)
                            startPreload(startTime)
                        }
                        preloader = m3u8Preloader
                    }
                }
            } else {
                preloader = M3u8Preloader(url).apply {
                    setPreloadRange(before, 2)
                    startPreload(startTime)
                }
            }
        }

        /**
         * The flag and the cancel share the lock that the start callback takes, so once stop holds
         * it, no callback can install a new preloader.
         */
        override fun stop() {
            synchronized(this) {
                stopped = true
                preloader?.cancelPreload()
            }
            // The udp relay is stopped after the lock is released.
            udpProxy.stop()
        }

    }

    private inner class AidlUdpProxy(private val key: String?) : IProxy.Stub() {

        private val udpProxy = UdpProxy(this@ProxyDaemonService)
        /**
         * Both flags are read from preferences on each call, so changes made through setMuted or
         * setLooping apply to the next startPlay.
         */
        private fun isUdpEnable() = mProxySp.getBoolean("${key}_udp_enable", true)
        private fun isM3u8ProxyEnable() = mProxySp.getBoolean("${key}_m3u8_enable", true)

        /**
         * Reports the udp proxy's remote host, and getProgress its remote port.
         */
        override fun getVersion(): String {
            return udpProxy.remoteHost
        }

        override fun getProgress(): Int {
            return udpProxy.remotePort
        }

        /**
         * Writes this key's udp flag. false also turns udp off for all preloaders, which check
         * every key.
         */
        override fun setMuted(flag: Boolean) {
            mProxySp.edit {
                putBoolean("${key}_udp_enable", flag)
            }

        }

        override fun stop() {
            udpProxy.stop()
        }

        override fun getPlayerInfo(): String {
            return "${udpProxy.remoteHost}:${udpProxy.remotePort}"
        }

        /**
         * Reports this key's m3u8 flag, which setLooping writes.
         */
        override fun isPaused(): Boolean {
            return isM3u8ProxyEnable()
        }

        override fun setLooping(flag: Boolean) {
            mProxySp.edit {
                putBoolean("${key}_m3u8_enable", flag)
            }
        }

        /**
         * Reports this key's udp flag, which setMuted writes.
         */
        override fun isBuffering(): Boolean {
            return isUdpEnable()
        }

        /**
         * Example: with udp false, the url goes straight to checkM3u8Proxy; with udp true, the url
         * that start delivers goes there instead. A null url is logged and then dropped.
         */
        override fun startPlay(url: String?, callback: IAgentCallback?) {

            L.d("================================================================================================")
            L.d("url                >>> $url")
            L.d("isUdpEnable        >>> ${isUdpEnable()}")
            L.d("isM3u8ProxyEnable  >>> ${isM3u8ProxyEnable()}")
            L.d("================================================================================================")
            if (url == null) return
            when {
                // The m3u8 step still applies when udp is off.
                !isUdpEnable() -> {
                    checkM3u8Proxy(url, callback)
                    return
                }
                else -> {
                    // With both flags on, the url from start is then mapped through the m3u8
                    // proxy.
                    udpProxy.start(url) {
                        checkM3u8Proxy(it, callback)
                    }
                }
            }

        }

        override fun isPlaying(): Boolean {
            // Delegates to the udp proxy's checkProxy.
            return udpProxy.checkProxy()
        }

        /**
         * Passes [url] to [callback], routed through the m3u8 proxy when that proxy is enabled.
         */
        private fun checkM3u8Proxy(url: String, callback: IAgentCallback?) {
            // With m3u8 off, the caller receives the url unchanged.
            if (!isM3u8ProxyEnable()) {
                callback?.onMessage(url)
                return
            }
            val m3u8ProxyManager = M3u8ProxyManager
            L.d("M3u8 proxy server is running >>> ${m3u8ProxyManager.isServerRunning}")
            // Falls back to the input url when the manager returns null, so the callback always
            // gets a url.
            val proxyUrl = m3u8ProxyManager.getProxyUrl(url) ?: url
            L.d("M3u8 proxy >>> $url -> $proxyUrl")
            callback?.onMessage(proxyUrl)
        }
    }
}
