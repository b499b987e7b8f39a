/*
 * Shows a small non-focusable prompt over the target's parent view, offset by px36 horizontally
 * and vertically from its bottom-end corner. It slides in with the riro animation style and
 * returns -1 as its auto-dismiss delay.
 */
package com.callara.vlive.ui.widget

import android.view.Gravity
import android.view.WindowManager
import com.callara.vlive.base.BaseWindow
import com.callara.vlive.lib.R

class PromptWindow(target: ITarget) :
    BaseWindow<ITarget>(target, R.layout.layout_prompt_window) {

    init {
        // Only the height is set here, twice, so the width keeps whatever value the base window
        // gives it.
        height = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        animationStyle = R.style.riro
        isFocusable = false
    }

    override fun getAutoDismissDelay(): Long {
        return -1
    }

    override fun showContent() {
        showAtLocation(
            target.parentView,
            Gravity.END or Gravity.BOTTOM,
            context.resources.getDimension(R.dimen.px36)
                .toInt(),
            context.resources.getDimension(R.dimen.px36)
                .toInt()
        )
    }

}
