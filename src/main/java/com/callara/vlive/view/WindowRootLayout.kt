/*
 * A root frame that passes key, touch and window-focus events to handlers set through
 * IEventListenable before normal dispatch. Each handler is a single slot, so setting one replaces
 * the previous handler. A key-up reaches the key handler only after this layout has seen a
 * key-down. Touch and key handlers that return true consume the event before children see it.
 */
package com.callara.vlive.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.widget.FrameLayout
import com.xyz.base.utils.AndroidUtil

class WindowRootLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), IEventListenable {
    private var keyHandler: ((KeyEvent) -> Boolean)? = null
    private var touchHandler: ((MotionEvent) -> Boolean)? = null
    private var windowFocusHandler: ((Boolean) -> Unit)? = null
    /**
     * Set on any key-down and cleared by the next key-up. It is one flag for all keys, not tracked
     * per key code.
     */
    private var keyPressed = false

    init {
        isFocusable = false
    }

    override fun setMotionEventListener(func: ((MotionEvent) -> Boolean)) {
        touchHandler = func
    }

    override fun setWindowFocusListener(func: (Boolean) -> Unit) {
        windowFocusHandler = func
    }

    override fun setKeyEventListener(func: (KeyEvent) -> Boolean) {
        keyHandler = func
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (!hasWindowFocus())
            AndroidUtil.fixWindowFocusLost(this, true)

        if (event.action == KeyEvent.ACTION_DOWN) {
            keyPressed = true
            // The handler runs first. Only when it returns false or is unset does the event go to
            // the children.
            if (keyHandler?.invoke(event) == true || super.dispatchKeyEvent(event))
                return true
        } else if (event.action == KeyEvent.ACTION_UP && keyPressed) {
            keyPressed = false
            if (keyHandler?.invoke(event) == true || super.dispatchKeyEvent(event))
                return true
        } else {
            // Other actions, and a key-up with no earlier key-down here, skip the handler.
            return super.dispatchKeyEvent(event)
        }

        return false
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A touch handler that returns true consumes the event, so children never receive it.
        return touchHandler?.invoke(ev) == true || super.dispatchTouchEvent(ev)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        windowFocusHandler?.invoke(hasFocus)
    }
}
