/*
 * A LinearLayout that lets one outside listener see key and touch events before its children, and
 * be told of window focus changes. Each dispatch asks the listener first and falls back to normal
 * LinearLayout dispatch when it does not consume the event.
 */
package com.callara.vlive.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.LinearLayout

class KeyDispatchListenableLinearLayout : LinearLayout {

    private var dispatchKeyEventListener: OnDispatchKeyEventListener? = null
    private var windowFocusChangedListener: OnWindowFocusChangedListener? = null

    @JvmOverloads
    constructor(context: Context?, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle)

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only an explicit true consumes the event; false or no listener falls through to super.
        if (dispatchKeyEventListener?.dispatchKeyEvent(event) == true) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (dispatchKeyEventListener?.dispatchTouchEvent(ev) == true) {
            return true
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        // The platform handles the change first, then the listener is told.
        super.onWindowFocusChanged(hasWindowFocus)
        windowFocusChangedListener?.onWindowFocusChanged(hasWindowFocus)
    }

    /**
     * Only one listener is held; setting another replaces it and null removes it.
     */
    fun setOnDispatchKeyEventListener(listener: OnDispatchKeyEventListener?) {
        dispatchKeyEventListener = listener
    }

    fun setOnWindowFocusChangedListener(listener: OnWindowFocusChangedListener?) {
        windowFocusChangedListener = listener
    }

    /**
     * Touch dispatch also goes through this listener, and returning true from either method stops
     * the children from getting the event.
     */
    interface OnDispatchKeyEventListener {
        fun dispatchKeyEvent(event: KeyEvent?): Boolean
        fun dispatchTouchEvent(ev: MotionEvent?): Boolean
    }

    interface OnWindowFocusChangedListener {
        fun onWindowFocusChanged(hasWindowFocus: Boolean)
    }
}
