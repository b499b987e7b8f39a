package com.xyz.module.support.window_hack

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window

/**
 * Every method is empty, so adding this callback receives each event but reacts to none of them.
 */
class DefaultHackerCallback : WindowCallbackHacker.Callback {
    override fun onKeyEvent(window: Window, keyEvent: KeyEvent) {

    }

    override fun onTouchEvent(window: Window, event: MotionEvent) {

    }

    override fun onContentChanged2(window: Window) {

    }

    override fun onAttachedToWindow2(window: Window) {

    }

    override fun onDetachedFromWindow2(window: Window) {

    }

    override fun onWindowFocusChanged2(window: Window, hasFocus: Boolean) {

    }
}
