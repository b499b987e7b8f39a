/*
 * Bound service whose binder drives one lazily created TvbusServer shared by every client. play
 * sets the DoH list, credentials, retry count, timeout and proxy flag, shuts the server down and
 * then starts it with the single SL callback. Later play calls while the server is started but not
 * running only add their listener to SL. SL records timing and report keys, sends summaries
 * through ReporterUtils and passes every event on to each registered remote listener.
 */
package com.xyz.module.tvbus

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.RemoteCallbackList
import android.os.RemoteException
import com.xyz.base.utils.L

class TvbusService : Service() {

    /**
     * Created on the first binder call that touches it; every binder returned by onBind uses this
     * same instance.
     */
    private val _tvbusServer by lazy { TvbusServer(this@TvbusService) }
    /**
     * One SL serves the whole service, so listeners and reports build up across play calls.
     */
    private val startListener = SL()

    override fun onBind(intent: Intent): IBinder {
        return object : ITvBusService.Stub() {

            override fun registerListener(url: String?, listener: IPlayListener?) {
                // A call with a null url or listener is ignored without error.
                if (url == null || listener == null) return
                _tvbusServer.startPlay(url, listener)
            }

            override fun pause() {
                _tvbusServer.shutdown()
            }

            override fun stop() {
                _tvbusServer.stopServer()
            }

            override fun isPlaying(): Boolean {
                return _tvbusServer.isRunningFlag
            }

            override fun release() {
                _tvbusServer.stopPlay()
            }

            override fun play(product: String, username: String, password: String,
                              doh: String, maxRetries: Int, retryDelay: Long,
                              delayStart: Boolean, listener: IStartListener) {
                // Check order matters: when the server is running, the new listener is not
                // registered at all; when it is only started, the listener is added and no restart
                // happens.
                if (_tvbusServer.isRunningFlag) {
                    L.log("TvbusServer is running")
                    return
                }
                if (_tvbusServer.isStarted) {
                    startListener.addListener(listener)
                    L.log("TvbusServer is start, just listen")
                    return
                }
                // The DoH argument is comma-separated with no trimming, so "a,b" gives two servers
                // and "a, b" keeps the leading space on the second.
                _tvbusServer.setDohServers(*doh.split(",").toTypedArray())
                _tvbusServer.setCredentials(product, username, password)
                _tvbusServer.setMaxRetries(maxRetries)
                _tvbusServer.setTimeoutMs(retryDelay)
                _tvbusServer.setProxyEnabled(delayStart)
                _tvbusServer.shutdown()
                // apply registers the caller before SL is handed to the server, so the caller is
                // in place before the server can send any event.
                _tvbusServer.startServer(startListener.apply { addListener(listener) })
                L.log("Start server by >>> product: $product, username: $username")
            }
        }
    }

    /**
     * Inner, so it can pass the enclosing service to ReporterUtils as a Context.
     */
    inner class SL : IStartListener.Stub() {

        /**
         * Adding the same listener twice still gives one callback per event; a listener whose
         * process dies is dropped.
         */
        private val listeners by lazy { RemoteCallbackList<IStartListener>() }
        private val reports = mutableListOf<String>()
        /**
         * Set only by onStartInfo: startTime on state 1, lastEventTime on every start event.
         */
        private var startTime = 0L
        private var lastEventTime = 0L

        fun addListener(serverListener: IStartListener) {
            listeners.register(serverListener)
        }

        // The server calls back from more than one thread, and broadcasts must not overlap.
        @Synchronized
        private fun forEachListener(call: (IStartListener) -> Unit) {
            // finishBroadcast must run even if a call throws, because RemoteCallbackList refuses a
            // new beginBroadcast while one is still open.
            val count = listeners.beginBroadcast()
            try {
                for (i in 0 until count) {
                    // A RemoteException from one listener is skipped so that the remaining
                    // listeners still receive the event.
                    try {
                        call(listeners.getBroadcastItem(i))
                    } catch (e: RemoteException) {
                    }
                }
            } finally {
                listeners.finishBroadcast()
            }
        }

        override fun onStartInfo(state: Int, target: Int, username: String, password: String) {
            if (state == 1) {
                startTime = System.currentTimeMillis()
            }
            lastEventTime = System.currentTimeMillis()
            forEachListener { it.onStartInfo(state, target, username, password) }
        }

        override fun onProgressInfo(state: Int, target: Int, portal: Int, buffer: Int, speed: Int,
                                    elapsedTime: Int, username: String, password: String) {
            val currentTime = System.currentTimeMillis()
            // The interval is measured from the last onStartInfo, not the previous progress event:
            // with a start event at 1000 ms, progress events at 1500 and 1800 record 500 and 800.
            reports.add(ReporterUtils.buildKey(state, portal, buffer, speed,
                elapsedTime, currentTime - lastEventTime, username, password))
            // && binds tighter than ||, so a summary is sent when portal, buffer and speed are all
            // zero, or when state has reached target.
            if (0 == portal && 0 == buffer && 0 == speed || state == target) {
                ReporterUtils.reportSummary(this@TvbusService, state, portal, buffer,
                    speed, elapsedTime, currentTime - startTime, reports)
            }
            forEachListener { it.onProgressInfo(state, target, portal, buffer, speed, elapsedTime, username, password) }
        }

        override fun onTimeUpdate(state: Int, target: Int, time: Long, username: String, password: String) {
            val currentTime = System.currentTimeMillis()
            reports.add(ReporterUtils.buildSimpleKey(state, currentTime - lastEventTime, username, password))
            // Logs the whole accumulated list on each time update, not just the new entry.
            L.logList(reports)
            if (state == target) {
                ReporterUtils.reportWithExList(this@TvbusService, state, currentTime - startTime, reports)
            }
            forEachListener { it.onTimeUpdate(state, target, time, username, password) }
        }
    }
}
