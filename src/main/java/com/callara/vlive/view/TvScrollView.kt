/*
 * Vertical ScrollView subclass that differs from its base only in focus handling; its init calls
 * an empty initView.
 */
package com.callara.vlive.view

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.widget.ScrollView
import kotlin.jvm.JvmOverloads

/**
 * ScrollView that never hands a focus request on to its child views.
 */
class TvScrollView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ScrollView(context, attrs, defStyleAttr) {

    init {
        initView()
    }

    /**
     * Returning false reports that no descendant took focus, so ViewGroup's requestFocus then
     * considers this view itself.
     */
    override fun onRequestFocusInDescendants(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        return false
    }

    private fun initView() {

    }

    companion object
}
