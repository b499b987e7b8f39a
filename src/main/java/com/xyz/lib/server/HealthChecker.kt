/*
 * Polls the local server's /hc endpoint every second on its own thread and tells one listener when
 * the result moves between GOOD, BAD and UNKNOWN. The port is read from LocalServerManager on each
 * pass, and every state change and listener call happens on that polling thread.
 */
package com.xyz.lib.server

import com.xyz.base.utils.L
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import kotlin.system.measureTimeMillis

class HealthChecker {

    /**
     * Last reported result, compared in updateState so the listener only hears real changes.
     */
    private var state = HealthState.UNKNOWN
    private var listener: OnHealthChangedListener? = null

    private val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(1000L, TimeUnit.MILLISECONDS)
            .readTimeout(1000L, TimeUnit.MILLISECONDS)
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    }

    /**
     * Starts true; start() clears it, and both the loop and updateState check it.
     */
    private var stopped = true
    var enabled = true
        private set

    private var thread: Thread? = null
    set(value) {
        // Replacing the thread interrupts the previous one; an interrupt during its sleep breaks
        // out of the loop and ends it.
        if (field?.isInterrupted != true) {
            field?.interrupt()
        }
        field = value
    }

    fun setOnHealthChangedListener(listener: OnHealthChangedListener?) {
        this.listener = listener
    }

    /**
     * While stopped, the state is reset to UNKNOWN without telling the listener; otherwise the
     * listener gets the old and new state before the field is overwritten.
     */
    private fun updateState(newState: HealthState) {
        if (stopped) {
            state = HealthState.UNKNOWN
            return
        }
        if (state != newState) {
            L.warn("Proxy server health state changed >>> $state -> $newState")
            listener?.onHealthChanged(state, newState)
        }
        state = newState
    }

    fun start() {
        // Assigning here interrupts any earlier polling thread through the setter.
        thread = Thread {
            while (!stopped) {
                try {
                    Thread.sleep(1000L)
                } catch (e: InterruptedException) {
                    break
                }

                if (!enabled) {
                    continue
                }
                if (!LocalServerManager.isRunning()) {
                    updateState(HealthState.UNKNOWN)
                    continue
                }

                val newState = try {
                    val url = "http://127.0.0.1:${LocalServerManager.getPort()}/hc"

                    // A reply slower than one second counts as unhealthy
                    val respTime = measureTimeMillis {
                        val request = Request.Builder()
                            .url(url)
                            .get()
                            .build()
                        httpClient.newCall(request).execute().close()
                    }

                    // Both timeouts can pass while the total still fails: a 400 ms connect plus a
                    // 700 ms reply is 1100 ms, so BAD.
                    if (respTime < 1000L) {
                        HealthState.GOOD
                    } else {
                        HealthState.BAD
                    }
                } catch (e: Exception) {
                    // Timeouts, refused connections and any other failure count as BAD.
                    HealthState.BAD
                }

                updateState(newState)
            }
        }
        // Cleared before start() so that the new thread's first loop check sees false and does not
        // exit at once.
        stopped = false
        thread?.start()
        L.info("Health checker started")
    }

    enum class HealthState {
        GOOD, BAD, UNKNOWN
    }

    interface OnHealthChangedListener {
        fun onHealthChanged(old: HealthState, new: HealthState)
    }
}
