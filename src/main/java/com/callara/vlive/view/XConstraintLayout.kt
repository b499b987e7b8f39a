/*
 * Keeps nested view groups out of focus search unless they implement FocusableItemContainer, so
 * focus lands on leaf views or on those containers. Both addFocusables overloads apply the same
 * filter after the framework collects candidates. Key dispatch only logs the current focus and a
 * downward candidate before ConstraintLayout handles the event.
 */
package com.callara.vlive.view

import android.content.Context
import android.util.AttributeSet
import android.view.FocusFinder
import android.view.KeyEvent
import android.view.View
import android.view.ViewParent

import androidx.constraintlayout.widget.ConstraintLayout

import com.xyz.base.tvwidget.focusable.FocusableItemContainer
import com.xyz.base.utils.L

class XConstraintLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Filtering runs after super has filled the list; a null list is left as it is.
     */
    override fun addFocusables(views: ArrayList<View>?, direction: Int) {
        super.addFocusables(views, direction)
        // Nested view groups only take part in focus search when they are FocusableItemContainers
        views?.removeAll { view ->
            view !is FocusableItemContainer && view is ViewParent
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        val fromView = findFocus()
        L.logValues(fromView)

        // Searched downward for every key, and the result is only logged; the actual focus move is
        // still done by super.
        val toView: View? = FocusFinder.getInstance().findNextFocus(this, findFocus(), View.FOCUS_DOWN)

        if (toView != null) {
            L.logValues(toView)
            L.logValues(toView.parent)
            L.logValues(toView.parent.parent)
            L.logValues(toView.parent.parent.parent)
        }
        return super.dispatchKeyEvent(event)
    }


    /**
     * Same filter as the two-argument overload, so both paths yield the same candidates.
     */
    override fun addFocusables(views: ArrayList<View>?, direction: Int, focusableMode: Int) {
        super.addFocusables(views, direction, focusableMode)
        views?.removeAll { view ->
            view !is FocusableItemContainer && view is ViewParent
        }
    }
}
