/*
 * Checks FocusableItemContainer under Robolectric. Measuring with a 16:9 constraintsRatio fills in
 * a side given as 0 from the other side. When focus moves into a container and out again, the
 * visibility of its first child, the frame, is toggled, and the added child is activated.
 * CollapsableButton keeps that frame invisible even when focused.
 */
package com.xyz.base.tvwidget.focusable

import android.app.Activity
import android.view.View
import android.view.View.MeasureSpec
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.xyz.base.tvwidget.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FocusableItemContainerTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun measured(width: Int, height: Int): View {
        val c = FocusableItemContainer(activity)
        c.layoutParams = FrameLayout.LayoutParams(width, height)
        c.constraintsRatio = "16:9"
        // A 0 side is measured with an exact 1000, so the result must come from the ratio, not the
        // spec: width 160 gives 160 * 9 / 16 = 90, and height 90 gives 160.
        c.measure(
            MeasureSpec.makeMeasureSpec(if (width == 0) 1000 else width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(if (height == 0) 1000 else height, MeasureSpec.EXACTLY)
        )
        return c
    }

    @Test
    fun theMissingSideFollowsTheRatio() {
        assertEquals(90, measured(160, 0).measuredHeight)
        assertEquals(160, measured(0, 90).measuredWidth)
    }

    @Test
    fun focusShowsTheFrameAndActivatesTheChildren() {
        val c = FocusableItemContainer(activity)
        val child = TextView(activity)
        c.addView(child)
        val other = View(activity).apply { isFocusable = true }
        // other gives focus a second place to go, so other.requestFocus() takes focus away from c.
        activity.setContentView(LinearLayout(activity).apply { addView(c); addView(other) })
        // Index 0 is still the frame after addView(child), so the container keeps its own view
        // first.
        val frame = c.getChildAt(0)
        c.requestFocus()
        assertEquals(View.VISIBLE, frame.visibility)
        assertTrue(child.isActivated)
        other.requestFocus()
        assertEquals(View.INVISIBLE, frame.visibility)
    }

    @Test
    fun collapsableButtonShowsNoFrame() {
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.textColor, "#FFFFFFFF").build()
        val b = CollapsableButton(activity, attrs)
        activity.setContentView(b)
        b.requestFocus()
        assertEquals(View.INVISIBLE, b.getChildAt(0).visibility)
    }
}
