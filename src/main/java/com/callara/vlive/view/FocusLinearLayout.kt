/*
 * Remembers which descendant last held focus and steers focus entering from outside back to it. A
 * global focus listener, registered only while attached, updates lastFocused on every focus change
 * in the window. addFocusables reads that value during focus search and trims the candidate list.
 */
package com.callara.vlive.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import com.callara.vlive.utils.ViewHelper

class FocusLinearLayout : LinearLayout, ViewTreeObserver.OnGlobalFocusChangeListener {

    /**
     * Keeps the last focused view found under this layout; it stays set after focus leaves and is
     * never cleared here.
     */
    var lastFocused: View? = null
        private set

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * While focus is outside this layout and lastFocused is set, other descendants are dropped from the
     * candidates. Focus entering the layout then lands on the view that last held it.
     */
    override fun addFocusables(views: ArrayList<View>, direction: Int, focusableMode: Int) {
        super.addFocusables(views, direction, focusableMode)
        // With focus already inside, or nothing remembered yet, normal navigation between children
        // is left untouched.
        if (findFocus() != null || lastFocused == null) {
            return
        }
        val iterator = views.iterator()
        while (iterator.hasNext()) {
            val view = iterator.next()
            if (view != lastFocused && ViewHelper.hasAncestor(view, this)) {
                iterator.remove()
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Registration and removal are paired with attach and detach, so no updates arrive while
        // detached.
        viewTreeObserver.addOnGlobalFocusChangeListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnGlobalFocusChangeListener(this)
    }

    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        // findFocus is null whenever focus is outside this subtree, so moving focus away keeps the
        // remembered view.
        val currentFocus = findFocus()
        if (currentFocus != null) {
            lastFocused = currentFocus
        }
    }
}
