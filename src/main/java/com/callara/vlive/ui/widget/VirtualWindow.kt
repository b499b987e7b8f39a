/*
 * Window with no popup of its own: showing, dismissing and the visibility check are all handed to
 * the Target, and clearing pending callbacks also reports onShown.
 */
package com.callara.vlive.ui.widget

import com.callara.vlive.base.BaseWindow

open class VirtualWindow(target: Target) : BaseWindow<VirtualWindow.Target>(target) {
    override fun clearPendingCallbacks() {
        super.clearPendingCallbacks()
        target.onShown()
    }

    override fun showContent() {
        target.onShow()
    }

    override fun dismiss() {
        target.onDismissed()
    }

    override fun isShowing(): Boolean {
        return target.isVisible()
    }

    interface Target : ITarget {
        fun onShow()
        fun isVisible(): Boolean
        fun onDismissed()
        fun onShown()
    }
}
