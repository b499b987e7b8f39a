/*
 * A vertical pager for TV. It installs a fixed-duration scroller by reflection, pages with D-pad
 * up and down through arrowScroll, and can be locked with noScroll. While noScroll is true, touch
 * is neither intercepted nor handled, and every setCurrentItem call jumps without animation.
 * setInitialPosition writes the current item field directly, bypassing setCurrentItem.
 */
package com.callara.vlive.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.animation.Interpolator
import android.widget.Scroller
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import androidx.viewpager.widget.ViewPager
import fr.castorflex.android.verticalviewpager.VerticalViewPager

class TvVerticalViewPager : VerticalViewPager {
    /**
     * The flag is read on each call, so it can be toggled at any time. When true, it blocks swipes
     * and smooth scrolling.
     */
    var noScroll = false

    constructor(context: Context) : super(context) {
        setupScroller()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setupScroller()
    }

    private fun setupScroller() {
        val interpolator = FastOutSlowInInterpolator()
        val scroller = ViewPagerScroller(
            context,
            interpolator
        )
        // The scroller is swapped in by reflection through field "mScroller". If that fails, the trace is
        // printed and the default scroller stays.
        scroller.installScroller(this)
    }

    override fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        // noScroll forces an instant jump even when smoothScroll is requested.
        super.setCurrentItem(item, if (noScroll) false else smoothScroll)
    }

    /**
     * Only key-down of D-pad up and down is handled, by arrowScroll with the matching direction. Other keys
     * and every key-up return false.
     */
    override fun executeKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> return arrowScroll(FOCUS_UP)
                KeyEvent.KEYCODE_DPAD_DOWN -> return arrowScroll(FOCUS_DOWN)
            }
        }
        return false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (noScroll) false else super.onInterceptTouchEvent(event)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (noScroll) false else super.onTouchEvent(event)
    }

    override fun setCurrentItem(item: Int) {
        // The one-argument form follows noScroll: animated when it is false, instant when it is
        // true.
        super.setCurrentItem(item, !noScroll)
    }

    inner class ViewPagerScroller(context: Context, interpolator: Interpolator) :
        Scroller(context, interpolator) {
        /**
         * Every scroll lasts 500 ms, whatever duration the pager asks for, because both
         * startScroll overloads pass this value.
         */
        private var duration = 500

        fun installScroller(viewPager: VerticalViewPager) {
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
     * Negative values are clamped to 0, but there is no upper check against the adapter's item
     * count. If the field is missing or inaccessible, only a stack trace is printed.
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
