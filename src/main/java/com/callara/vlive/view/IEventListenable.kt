package com.callara.vlive.view

import android.view.KeyEvent
import android.view.MotionEvent

/**
 * Interface to make FrameLayout or other View-s listening for [MotionEvent]/[KeyEvent]
 */
interface IEventListenable {
    /**
     * A listener returns true when it has handled the event.
     */
    fun setMotionEventListener(listener: (MotionEvent) -> Boolean)
    fun setWindowFocusListener(listener: (Boolean) -> Unit)
    fun setKeyEventListener(listener: (KeyEvent) -> Boolean)
}
