package com.callara.vlive.ui.widget

import android.content.Context
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View

/**
 * What a window is shown for: its context, the view it is shown over, and the collectors that get
 * the key and touch events first.
 */
interface ITarget {
    val context: Context
    val parentView: View

    fun addCollector(willCollector: Collector) {}

    fun removeCollector(collector: Collector) {}

    /**
     * Gets key and touch events before the activity; lower priorities are asked first, and the
     * first that returns true consumes the event.
     */
    interface Collector {
        fun onKeyEvent(event: KeyEvent): Boolean = false

        fun onTouchEvent(event: MotionEvent): Boolean = false

        fun getPriority(): Int = 0
    }
}
