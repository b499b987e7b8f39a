/*
 * Empty implementation of WindowCallbackHacker.Callback that ignores every notification, so an
 * open subclass overrides only the events it cares about.
 */
package com.xyz.module.support.window_hack

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window

open class DefaultHackerCallback : WindowCallbackHacker.Callback {
    override open fun onKeyEvent(window: Window, keyEvent: KeyEvent) {

    }

    override open fun onTouchEvent(window: Window, event: MotionEvent) {

    }

    override open fun onContentChanged2(window: Window) {

    }

    override open fun onAttachedToWindow2(window: Window) {

    }

    override open fun onDetachedFromWindow2(window: Window) {

    }

    /**
     * Receives hasFocus exactly as passed to the window's onWindowFocusChanged.
     */
    override open fun onWindowFocusChanged2(window: Window, hasFocus: Boolean) {

    }
}
