/*
 * Draws a decoration view over an anchor sibling, or over the whole parent when the anchor id is
 * 0, extended outward by configurable insets. Setting anchor rewrites the layout params to pin all
 * four edges to the anchor; layout() grows the bounds by the insets, and the optional ripple
 * foreground shrinks back by them, masked to the anchor's visible rect.
 */
package com.xyz.base.tvwidget.focusable

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES.LOLLIPOP
import android.os.Build.VERSION_CODES.M
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat

import com.xyz.base.tvwidget.R

class FocusFrame @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var insetLeft = 0
    private var insetTop = 0
    private var insetRight = 0
    private var insetBottom = 0
    private var rippleEnabled = false
    /**
     * 0 means no anchor, so the parent acts as the anchor and its padding is also covered.
     */
    private var anchorId = 0

    var anchor: Int
        get() = anchorId
        set(value) {
            // Routed through mAnchorView so that -1 is stored as 0 before the params below read
            // anchorId.
            mAnchorView = value
            anchorId.let {
                this.layoutParams = FocusableItemContainer.LayoutParams(0, 0).apply {
                    startToStart = it // required for ConstraintLayout parent
                    endToEnd = it // required for ConstraintLayout parent
                    topToTop = it // required for ConstraintLayout parent
                    bottomToBottom = it // required for ConstraintLayout parent
                }
            }
        }

    init {
        if (SDK_INT >= LOLLIPOP)
            // 30 * 64 = 1920 px, so the frame draws above lower-elevation siblings.
            elevation = 30f * 64
    }

    private val anchorMask: Drawable
        get() {
            val mask = ColorDrawable(Color.WHITE)
            // With no resolvable anchor the Rect stays empty, so the mask covers nothing.
            mask.bounds = Rect().also {
                // limit the mask to the visible part of the anchor view
                this.anchorView?.getLocalVisibleRect(it)
            }
            return mask
        }

    private val anchorView: View?
        get() = if (anchorId == 0) parent as? ViewGroup else
            (parent as? ViewGroup)?.findViewById(anchorId)


    private var mAnchorView: Int
        get() = anchorId
        set(value) {
            anchorId = if (value == -1) 0
            else value
        }


    fun setRippleEnabled(enabled: Boolean) {
        rippleEnabled = enabled
        // foreground is only set on API 23+; below that the flag is just stored.
        if (SDK_INT >= M) {
            foreground = if (!enabled) null else
                ResourcesCompat.getColorStateList(resources, R.color.color_fg_focusable_ripple, context.theme)
                    ?.let { colorStateList ->
                        RippleDrawableEx(colorStateList, null, anchorMask)
                    }
        }
    }

    fun setBackgroundWithInsets(background: Drawable?, insetLeft: Int, insetTop: Int, insetRight: Int, insetBottom: Int) {
        this.insetLeft = insetLeft
        this.insetTop = insetTop
        this.insetRight = insetRight
        this.insetBottom = insetBottom
        setBackground(background)
        requestLayout()
    }

    @SuppressLint("NewApi")
    private inner class RippleDrawableEx(color: ColorStateList, content: Drawable?, mask: Drawable?)
        : RippleDrawable(color, content, mask) {
        override fun setBounds(left: Int, top: Int, right: Int, bottom: Int) {
            // With insetLeft 4, the frame starts 4 px left of the anchor and the ripple starts 4
            // px into the frame, back on the anchor's edge.
            super.setBounds(left + insetLeft, top + insetTop, right - insetRight, bottom - insetBottom)
        }
    }

    override fun layout(l: Int, t: Int, r: Int, b: Int) {
        val parentView = parent as? ViewGroup
        // Example: parent paddingLeft 8, insetLeft 4 and l 8 give a left of -4, which is the inset
        // past the parent's edge.
        if (anchorId == 0 && parentView != null) {
            // if no anchor, frame will finish at the parent edge
            super.layout(
                l - insetLeft - parentView.paddingLeft,
                t - insetTop - parentView.paddingTop,
                r + insetRight + parentView.paddingRight,
                b + insetBottom + parentView.paddingBottom
            )
        } else
            super.layout(l - insetLeft, t - insetTop, r + insetRight, b + insetBottom)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // re-apply the ripple once attached
        setRippleEnabled(rippleEnabled)
    }

}
