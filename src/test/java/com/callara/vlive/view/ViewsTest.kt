/*
 * Checks three custom views directly, with no activity. The cases are the timeline picker's D-pad
 * step and the segment it reports, the vertical pager's start page and key paging, and the texture
 * view's fit-centre size. Each test calls the view's own key or measure method, so the results do
 * not depend on focus or dispatch.
 */
package com.callara.vlive.view

import android.app.Application
import android.view.KeyEvent
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ViewsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun theTimelineMovesTwoMinutesAStepAndReportsTheSegmentWhenTheKeyIsReleased() {
        val picker = TimelinePicker(app)
        picker.layout(0, 0, 1920, 200)
        val now = System.currentTimeMillis()
        // The segment runs from ten minutes before now to ten minutes after, so a two-minute step
        // stays inside it.
        val programme = TimelinePicker.Segment().apply { startTime = now - 600_000; endTime = now + 600_000 }
        picker.addSegment(programme)
        picker.resetTo(now, 3_600_000, 3_600_000)
        var ended: Pair<Long, TimelinePicker.Segment?>? = null
        picker.setSeekListener(object : TimelinePicker.SeekListener {
            override fun onSeek(time: Long, segment: TimelinePicker.Segment?) {}
            override fun onSeekEnd(time: Long, segment: TimelinePicker.Segment?) {
                ended = time to segment
            }
        })

        picker.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        picker.onKeyUp(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))

        // One press moves two minutes. onSeekEnd gets now + 120 000 ms and the segment holding
        // that time.
        assertEquals(now + 120_000, ended!!.first)
        assertSame(programme, ended!!.second)
    }

    @Test
    fun theVerticalPagerStartsWhereItIsSetAndPagesUpWithTheKey() {
        val pager = TvVerticalViewPager(app)
        pager.noScroll = true
        // Set before the adapter, so the pager opens on page 2 instead of page 0.
        pager.setInitialPosition(2)
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = 3
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any = View(app).also { container.addView(it) }
            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) = container.removeView(obj as View)
        }
        assertEquals(2, pager.currentItem)

        // Up pages back by one, from 2 to 1.
        pager.executeKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun theTextureViewFitsA4To3PictureInsideTheScreen() {
        val view = XyzTextureView(app)
        view.setVideoScaleMode(XyzSurfaceView.SCALE_FIT_CENTER)
        view.setVideoSize(640, 480)
        // 640 by 480 is 4:3. In 1920 by 1080 the height is the limit, giving 1080 * 4 / 3 = 1440
        // wide.
        view.measure(MeasureSpec.makeMeasureSpec(1920, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY))
        assertEquals(1440 to 1080, view.measuredWidth to view.measuredHeight)
    }
}
