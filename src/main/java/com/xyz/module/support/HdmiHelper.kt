/*
 * Tracks whether HDMI output is connected through one process-wide implementation chosen in init,
 * and passes each state change to registered listeners and one optional callback. On one device
 * brand the implementation reports connected once, at construction. On all others it follows the
 * HDMI-plugged broadcast. Until init succeeds, every call here does nothing and isHdmiConnected
 * returns false. The implementation keeps the last reported state and notifies only when that
 * state changes.
 */
package com.xyz.module.support

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.xyz.base.utils.L

object HdmiHelper {

    private var impl: Impl? = null

    private var initialized = false

    /**
     * Once init has run, this is also true before any state has arrived, because Impl treats an
     * unknown (null) state as connected.
     */
    val isHdmiConnected: Boolean get() = impl?.isConnected() == true

    fun addOnHdmiStateChangedListener(onHdmiStateChanged: OnHdmiStateChangedListener) {
        impl?.addOnHdmiStateChangedListener(onHdmiStateChanged)
    }

    fun removeOnHdmiStateChangedListener(onHdmiStateChanged: OnHdmiStateChangedListener) {
        impl?.removeOnHdmiStateChangedListener(onHdmiStateChanged)
    }

    fun setStateCallback(function: ((Boolean) -> Unit)?) {
        impl?.setStateCallback(function)
    }

    /**
     * Only the first successful call takes effect. If construction throws, the exception is
     * printed and initialized stays false, so a later call tries again.
     */
    fun init(context: Context) {
        try {
            if (!initialized) {
                impl?.release(context)
                val newImpl = if (Build.BRAND.equals("xiaomi", ignoreCase = true)) {
                    ImplAlwaysTrue(context)
                } else {
                    ImplBroadcast(context)
                }
                L.info("Use impl >>> $newImpl")
                impl = newImpl
                initialized = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private class ImplBroadcast(context: Context) : Impl(context) {

        private val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (ACTION_HDMI_PLUGGED == intent.action) {
                    // A missing "state" extra is read as disconnected.
                    updateState(intent.getBooleanExtra("state", false))
                }
            }
        }

        init {
            // The receiver lives until release is called; nothing here calls it except a later
            // init, which the initialized flag skips.
            context.registerReceiver(receiver, IntentFilter(ACTION_HDMI_PLUGGED))
        }

        override fun release(context: Context) {
            context.unregisterReceiver(receiver)
        }

        companion object {
            private const val ACTION_HDMI_PLUGGED = "android.intent.action.HDMI_PLUGGED"
        }
    }

    // Reports HDMI as connected without listening for changes
    private class ImplAlwaysTrue(context: Context) : Impl(context) {
        init {
            // This runs during construction, before any listener or callback can be attached, so
            // on this path they are never invoked; only isConnected sees the true state.
            updateState(true)
        }

        override fun release(context: Context) {
        }
    }

    private abstract class Impl(context: Context) {

        /**
         * Duplicates are rejected on add, so each listener is called at most once per change.
         */
        private val listeners: MutableList<OnHdmiStateChangedListener> by lazy { mutableListOf() }
        private var lastState: Boolean? = null
        private var stateCallback: ((Boolean) -> Unit)? = null

        fun addOnHdmiStateChangedListener(onHdmiStateChanged: OnHdmiStateChangedListener) {
            if (!listeners.contains(onHdmiStateChanged)) {
                listeners.add(onHdmiStateChanged)
            }
        }

        fun removeOnHdmiStateChangedListener(onHdmiStateChanged: OnHdmiStateChangedListener) {
            listeners.remove(onHdmiStateChanged)
        }

        fun setStateCallback(function: ((Boolean) -> Unit)?) {
            this.stateCallback = function
        }

        /**
         * Null (nothing reported yet) counts as connected; only an explicit false reports
         * disconnected.
         */
        fun isConnected() = lastState != false


        abstract fun release(context: Context)

        protected fun updateState(state: Boolean?) {
            // Null is ignored and repeats are dropped. For example, starting from null, false
            // notifies and stores false, and a second false does nothing.
            if (lastState != state && state != null) {
                L.info("Hdmi state changed >>> $state")
                // Iterating a copy lets a listener add or remove listeners during dispatch without
                // disturbing the loop.
                listeners.toList().forEach { listener -> listener.onStateChanged(state) }
                stateCallback?.invoke(state)
                lastState = state
            }
        }
    }

    interface OnHdmiStateChangedListener {
        fun onStateChanged(state: Boolean)
    }
}
