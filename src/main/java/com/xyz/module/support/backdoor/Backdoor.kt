/*
 * Gives each Window one shared key-sequence hook. The companion maps each Window to a
 * BackdoorImpl, and building one swaps the window's callback for a dynamic proxy that sends events
 * to a BackdoorDetector before the original callback. Detaching removes the map entry and puts the
 * saved callback back.
 */
package com.xyz.module.support.backdoor

import android.app.Activity
import android.view.Window
import java.lang.reflect.Proxy

interface Backdoor {
    fun registerKeys(keys: IntArray, detectFunc: (Int) -> Unit)

    companion object {
        private val attachWindows by lazy {
            mutableMapOf<Window, BackdoorImpl>()
        }

        fun getBackdoorForWindow(window: Window): Backdoor {
            // getOrPut returns the same impl for repeat calls on one window, so the callback is
            // wrapped only once per window.
            return attachWindows.getOrPut(window) {
                BackdoorImpl(window)
            }
        }

        fun getBackdoorForActivity(activity: Activity): Backdoor {
            return getBackdoorForWindow(activity.window)
        }

        fun detachWindow(window: Window) {
            // Only windows still in the map are restored, so a second detach of the same window
            // does nothing.
            attachWindows.remove(window)?.restore()
        }

        fun detachActivity(activity: Activity) {
            detachWindow(activity.window)
        }
    }

    class BackdoorImpl(private val window: Window) : Backdoor {
        /**
         * This is captured before init replaces window.callback, so both the proxy and restore use
         * the callback that was there before the hook.
         */
        private var originalWindowCallback: Window.Callback = window.callback
        private val backdoorDetector: BackdoorDetector by lazy {
            BackdoorDetector()
        }

        init {
            window.callback = Proxy.newProxyInstance(
                window::class.java.classLoader,
                arrayOf<Class<*>>(Window.Callback::class.java),
                WindowCallbackHandler(originalWindowCallback, backdoorDetector)
            ) as Window.Callback
        }

        override fun registerKeys(keys: IntArray, detectFunc: (Int) -> Unit) {
            backdoorDetector.registerKeys(keys, detectFunc)
        }

        fun restore() {
            window.callback = originalWindowCallback
            backdoorDetector.clearListeners()
        }
    }
}
