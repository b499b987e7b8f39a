/*
 * A LinearLayout that logs the name of each key it dispatches and offers the event to an optional
 * listener first; the listener consumes the event by returning true.
 */
package com.xyz.module.auth.view

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.LinearLayout

import com.xyz.base.utils.L

class KeyboardLinearLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    interface DispatchKeyEventListener {
        fun handleKeyEvent(event: KeyEvent): Boolean
    }

    private var dispatchKeyEventListener: DispatchKeyEventListener? = null
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        L.log(KeyEvent.keyCodeToString(event!!.keyCode))
        // The listener is asked first: if it returns true the children never see the event, while
        // a missing listener or a false result falls through to LinearLayout's normal dispatch.
        return dispatchKeyEventListener?.handleKeyEvent(event) == true || super.dispatchKeyEvent(
            event
        )
    }

    fun setDispatchKeyEventListener(dispatchKeyEventListener: DispatchKeyEventListener) {
        this.dispatchKeyEventListener = dispatchKeyEventListener
    }
}
