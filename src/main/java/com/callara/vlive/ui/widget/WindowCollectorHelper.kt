/*
 * Passes a key or touch event to collectors in ascending getPriority order and stops at the first
 * one that consumes it. It returns false when the set is null or empty, or when no collector
 * consumes the event.
 */
package com.callara.vlive.ui.widget

import android.view.KeyEvent
import android.view.MotionEvent

object WindowCollectorHelper {
    fun handleDispatchKeyEvent(collectors: Set<ITarget.Collector>?, event: KeyEvent?): Boolean {
        if (collectors.isNullOrEmpty()) {
            return false
        }

        // sortedBy is stable, so collectors with equal priority are asked in the set's iteration
        // order.
        val result = collectors.sortedBy { it.getPriority() }.firstOrNull { it.onKeyEvent(event!!) }
        return result != null
    }

    fun handleDispatchTouchEvent(collectors: Set<ITarget.Collector>?, event: MotionEvent?): Boolean {
        if (collectors.isNullOrEmpty()) {
            return false
        }

        val result = collectors.sortedBy { it.getPriority() }.firstOrNull { it.onTouchEvent(event!!) }
        return result != null
    }
}
