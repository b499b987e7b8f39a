/*
 * A horizontal ViewPager with the same locking behavior as the vertical pager. It installs a 500
 * ms scroller through reflection, uses a noScroll flag that turns off touch paging and page
 * animation, and provides setInitialPosition, which writes the current item field directly.
 */
package com.callara.vlive.view

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.viewpager.widget.ViewPager

class TvViewPager : ViewPager {

    /**
     * When true, touch events pass through unhandled and setCurrentItem(item) jumps without
     * animation. The two-argument setCurrentItem is not overridden, so it still animates when
     * asked.
     */
    var noScroll = false

    constructor(context: Context): super(context) {
        setupScroller()
    }

    constructor(context: Context, attrs: AttributeSet): super(context, attrs) {
        setupScroller()
    }

    private fun setupScroller() {
        val interpolator = FastOutSlowInInterpolator()
        val scroller = ViewPagerScroller(context, interpolator)
        // The scroller is swapped in by reflection through field "mScroller". On failure the trace is
        // printed and the default scroller stays.
        scroller.installScroller(this)
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (noScroll) false else super.onInterceptTouchEvent(event)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (noScroll) false else super.onTouchEvent(event)
    }

    override fun setCurrentItem(item: Int) {
        // Animates only when noScroll is false.
        super.setCurrentItem(item, !noScroll)
    }

    inner class ViewPagerScroller(context: Context, interpolator: Interpolator) :
        Scroller(context, interpolator) {
        /**
         * Both startScroll overloads replace the requested duration with this value, so every page
         * change takes 500 ms.
         */
        private var duration = 500

        fun installScroller(viewPager: ViewPager) {
            try {
                val f = ViewPager::class.java.getDeclaredField("mScroller")
                f.isAccessible = true
                f.set(viewPager, this)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun startScroll(
            startX: Int,
            startY: Int,
            dx: Int,
            dy: Int,
            duration: Int
        ) {
            super.startScroll(startX, startY, dx, dy, this.duration)
        }

        override fun startScroll(
            startX: Int,
            startY: Int,
            dx: Int,
            dy: Int
        ) {
            super.startScroll(startX, startY, dx, dy, duration)
        }

    }

    /**
     * Negative input becomes 0. Reflection failures print a trace and leave the current item
     * unchanged.
     */
    fun setInitialPosition(i: Int) {
        var i = i
        try {
            if (i < 0) {
                i = 0
            }
            val field = ViewPager::class.java.getDeclaredField("mCurItem")
            field.isAccessible = true
            field[this] = i
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }
}
