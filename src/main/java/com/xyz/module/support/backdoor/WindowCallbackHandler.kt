/*
 * Sits behind a dynamic proxy for Window.Callback. Each call on the proxy runs first on this
 * object and then on the window's original callback, and the proxy returns the original callback's
 * result. This object only passes key and touch dispatches to the shared BackdoorDetector and
 * otherwise does nothing. Detection therefore sees those events before the app's own handling and
 * does not change its outcome.
 */
package com.xyz.module.support.backdoor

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
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

class WindowCallbackHandler(
    private val windowCallback: Window.Callback,
    private val backdoorDetector: BackdoorDetector
) : InvocationHandler,
    Window.Callback {

    override fun invoke(proxy: Any?, method: Method?, args: Array<out Any>?): Any? {
        // The method is invoked twice with copies of the arguments. The if-expression takes the
        // value of the last call, so the original callback decides every return value, for example
        // whether a key event was consumed. When the argument array is null or empty, no arguments
        // are passed.
        return if (args.isNullOrEmpty()) {
            method?.invoke(this)
            method?.invoke(windowCallback)
        } else {
            method?.invoke(this, *args.copyOf())
            method?.invoke(windowCallback, *args.copyOf())
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        event?.apply {
            backdoorDetector.onKeyEvent(this)
        }
        // The proxy ignores this value and returns the original callback's answer instead. Only
        // ACTION_UP events change the detector's state.
        return false
    }

    /**
     * These empty or default members exist only to satisfy the interface, and invoke discards
     * their return values.
     */
    override fun onActionModeFinished(mode: ActionMode?) {
    }

    override fun onContentChanged() {
    }

    override fun onDetachedFromWindow() {
    }

    override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean = false

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean = false

    override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? = null

    override fun onActionModeStarted(mode: ActionMode?) {
    }

    override fun onAttachedToWindow() {
    }

    override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean = false

    override fun onWindowStartingActionMode(
       callback: ActionMode.Callback?, type: Int
    ): ActionMode? = null

    override fun dispatchTrackballEvent(event: MotionEvent?): Boolean = false

    override fun onCreatePanelView(featureId: Int): View? = null

    override fun onMenuOpened(featureId: Int, menu: Menu): Boolean = false

    override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean = false

    override fun onSearchRequested(): Boolean = false

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean = false

    override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean = false

    override fun onWindowFocusChanged(hasFocus: Boolean) {
    }

    override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) {
    }

    override fun dispatchTouchEvent(event: MotionEvent?): Boolean {
        event?.apply {
            // Touch events feed the detector's tap counter, and the false returned below is also
            // discarded by invoke.
            backdoorDetector.onTouchEvent(this)
        }
        return false
    }

    override fun onPanelClosed(featureId: Int, menu: Menu) {
    }

    override fun onSearchRequested(searchEvent: SearchEvent?): Boolean = false
}
