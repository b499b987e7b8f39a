/*
 * Lets listeners observe key, touch, content, attach, detach and focus events of Android windows
 * while the window's own handling still runs. hookWindow replaces a window's Window.Callback with
 * a dynamic proxy whose handler, WB, first hands each call to the one shared HackCallback and then
 * to the saved original callback. HackCallback turns six of those calls into Callback
 * notifications, using the window that WB sets just before the call. hackedWindow keeps each
 * original callback so unhookWindow can put it back, and register does the hooking and unhooking
 * for every activity created and destroyed afterwards.
 */
package com.xyz.module.support.window_hack

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import com.xyz.base.app.DefaultActivityLifecycleCallbacks
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

object WindowCallbackHacker {

    interface Callback {

        fun onKeyEvent(window: Window, keyEvent: KeyEvent)

        fun onTouchEvent(window: Window, event: MotionEvent)

        fun onContentChanged2(window: Window)

        fun onAttachedToWindow2(window: Window)

        fun onDetachedFromWindow2(window: Window)

        fun onWindowFocusChanged2(window: Window, hasFocus: Boolean)
    }

    /**
     * Listeners are notified in HashSet iteration order, not the order they were added, and adding
     * an equal listener twice keeps only one copy.
     */
    private val callbacks: HashSet<Callback> by lazy { HashSet<Callback>() }

    /**
     * One instance serves every hooked window, which is why WB must set its window before each
     * call.
     */
    private val hackCallback: HackCallback by lazy { HackCallback() }

    /**
     * A window's presence as a key is what stops it from being wrapped twice, and the value's
     * callback field is the original callback to restore.
     */
    private val hackedWindow: HashMap<Window, WB> by lazy { HashMap<Window, WB>() }

    private val activityLifecycleCallback by lazy {
        object : DefaultActivityLifecycleCallbacks() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                hookActivity(activity)
            }

            override fun onActivityDestroyed(activity: Activity) {
                unhookActivity(activity)
            }
        }
    }

    fun addCallback(callback: Callback) {
        callbacks.add(callback)
    }

    fun hookActivity(activity: Activity) {
        hookWindow(activity.window)
    }

    fun register(application: Application) {
        // Unregistering first means a repeated register call does not add the same lifecycle
        // callback twice, which would deliver each activity event to it twice.
        unregister(application)
        application.registerActivityLifecycleCallbacks(activityLifecycleCallback)
    }

    fun hookWindow(window: Window) {
        // Without this check a second hook would make WB save the proxy as the original, so
        // listeners would be notified twice per event.
        if (hackedWindow[window] == null) {
            val invocationHandler = WB(window, window.callback)
            // The proxy implements only Window.Callback, so every call on it, including methods
            // HackCallback leaves empty, goes to WB.invoke.
            val proxyedCallback = Proxy.newProxyInstance(
                WB::class.java.classLoader,
                arrayOf(Window.Callback::class.java),
                invocationHandler
            ) as Window.Callback
            window.callback = proxyedCallback
            hackedWindow[window] = invocationHandler
        }
    }

    fun unhookActivity(activity: Activity) {
        unhookWindow(activity.window)
    }

    fun unregister(application: Application) {
        application.unregisterActivityLifecycleCallbacks(activityLifecycleCallback)
    }

    fun unhookWindow(window: Window) {
        // Windows that were never hooked, or are already unhooked, are ignored; otherwise the
        // saved original callback replaces the proxy.
        hackedWindow.remove(window)?.let {
            window.callback = it.callback
        }
    }

    // Forwards every Window.Callback call to hackCallback first, then to the original callback.
    private class WB(private val window: Window, val callback: Window.Callback) : InvocationHandler {
        /**
         * For example, a key press arrives as dispatchKeyEvent with one argument: the else branch
         * runs, each listener's onKeyEvent is called, and the Boolean from the original callback
         * becomes the proxy's result, so HackCallback's own return values never reach the window.
         */
        override fun invoke(proxy: Any?, method: Method?, args: Array<out Any>?): Any? {
            return if (args == null || args.isEmpty()) {
                // Any exception from HackCallback or a listener is printed and swallowed, so the
                // original callback still runs.
                try {
                    hackCallback.setWindow(window)
                    method?.invoke(hackCallback)
                    // Clearing the window makes HackCallback notify nobody when called outside
                    // this handler.
                    hackCallback.setWindow(null)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                // The original callback's result, or null for void methods, is what the proxy
                // returns.
                method?.invoke(callback)
            } else {
                try {
                    hackCallback.setWindow(window)
                    method?.invoke(hackCallback, *args.copyOf(args.size))
                    hackCallback.setWindow(null)
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                method?.invoke(callback, *args.copyOf(args.size))
            }
        }
    }

    /**
     * Only six methods notify listeners; the others do nothing, and whatever they return is
     * discarded by WB.
     */
    private class HackCallback : Window.Callback {
        /**
         * Set only while WB is dispatching a call; it tells listeners which window raised the
         * event.
         */
        private var window: Window? = null

        fun setWindow(window: Window?) {
            this.window = window
        }

        override fun onActionModeStarted(mode: ActionMode?) {

        }

        override fun dispatchTrackballEvent(event: MotionEvent?): Boolean {
            return true
        }

        override fun onPanelClosed(featureId: Int, menu: Menu) {

        }

        override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {

            return true
        }

        override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean {

            return true
        }

        override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
            window?.let {
                event?.let {
                    callbacks.forEach {callback->
                        callback.onKeyEvent(window!!, event!!)
                    }
                }
            }
            // WB discards this true, so it does not mark the key event as consumed.
            return true
        }

        override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean {

            return true
        }

        override fun onSearchRequested(): Boolean {

            return true
        }

        override fun onContentChanged() {
            window?.let {
                callbacks.forEach {callback->
                    callback.onContentChanged2(window!!)
                }
            }
        }

        override fun onSearchRequested(searchEvent: SearchEvent?): Boolean {

            return true
        }

        override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
            window?.let {
                event?.let {
                    callbacks.forEach {callback->
                        callback.onTouchEvent(window!!, event!!)
                    }
                }
            }
            return true
        }

        override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {

            return true
        }

        override fun onMenuOpened(featureId: Int, menu: Menu): Boolean {

            return true
        }

        override fun onAttachedToWindow() {
            window?.let {
                callbacks.forEach {callback->
                    callback.onAttachedToWindow2(window!!)
                }
            }
        }

        override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean {

            return true
        }

        override fun onActionModeFinished(mode: ActionMode?) {

        }

        override fun onWindowFocusChanged(hasFocus: Boolean) {
            window?.let {
                callbacks.forEach {callback->
                    callback.onWindowFocusChanged2(window!!, hasFocus)
                }
            }
        }

        override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean {

            return true
        }

        override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? {

            return null
        }

        override fun onCreatePanelView(featureId: Int): View? {

            return null
        }

        override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) {

        }

        override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? {

            return null
        }

        /**
         * Listeners hear of the detach only while the window is still hooked; after unhookWindow,
         * no further events reach them.
         */
        override fun onDetachedFromWindow() {
            window?.let {
                callbacks.forEach {callback->
                    callback.onDetachedFromWindow2(window!!)
                }
            }
        }
    }
}
