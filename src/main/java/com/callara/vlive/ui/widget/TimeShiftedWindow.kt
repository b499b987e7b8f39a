/*
 * Shows a full-width popup at the bottom of the parent holding a timeline picker and a loading
 * bar. Clicking the picker, or releasing left or right and then waiting 800 ms, passes the
 * indicated segment and time to the target's onSeekRequested. A key down cancels any pending
 * delayed click, so a run of presses ends in one seek after the last release. setSegments fills
 * the picker, and seekToTime hands it a time together with the span since midnight three days ago.
 */
package com.callara.vlive.ui.widget

import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.callara.vlive.base.BaseWindow
import com.callara.vlive.lib.R
import com.callara.vlive.view.TimelinePicker
import com.xyz.base.utils.L
import java.util.Calendar

class TimeShiftedWindow(Target: IPlaybackWindowTarget) : BaseWindow<TimeShiftedWindow.IPlaybackWindowTarget>(Target, R.layout.layout_playback_window) {

    private val timelinePicker: TimelinePicker by lazy {
        contentView.findViewById<TimelinePicker>(R.id.tlp_playback_ctrl)
    }
    private val loadingBar: ProgressBar by lazy {
        contentView.findViewById<ProgressBar>(R.id.pb_loading)
    }
    /**
     * Updated by setSegments from each segment's start and end relative to the current time;
     * clearing the segments does not reset them.
     */
    private var minOffset = -1L
    private var maxOffset = -1L
    override fun getAutoDismissDelay(): Long = 5000L

    init {
        isFocusable = true
        animationStyle = R.style.bibo
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        timelinePicker.setOnClickListener {
            target.onSeekRequested(timelinePicker.getIndicatedSegment(), timelinePicker.indicatedTime)
        }
    }

    override fun handleKeyEvent(event: KeyEvent): Boolean {
        val handled = super.handleKeyEvent(event)
        if (event.action == KeyEvent.ACTION_DOWN) {
            // Clears every pending callback on this handler, which here can only be the delayed
            // click posted below.
            handler.removeCallbacksAndMessages(null)
        } else if (event.action == KeyEvent.ACTION_UP && (event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || event.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            L.log(">>>>> " + event.isCanceled + "         " + event)
            // The 800 ms wait gives further presses time to cancel the seek; the click goes
            // through the listener set in init, and scheduleAutoDismiss is called after it.
            handler.postDelayed({
                timelinePicker.performClick()
                scheduleAutoDismiss()
            }, 800)
            // The base class still handled the event above, but for these releases its result is
            // replaced by true.
            return true
        }
        return handled
    }

    private val handler by lazy {
        Handler(Looper.getMainLooper())
    }

    override fun showContent() {
        showAtLocation(target.parentView, Gravity.BOTTOM, 0, 0)
    }

    fun setSegments(segmentList: List<TimelinePicker.Segment>) {
        timelinePicker.clearSegments()
        val current = System.currentTimeMillis()
        for (segment in segmentList) {
            timelinePicker.addSegment(segment)
            // Negative for segments that start before now.
            val s = segment.startTime - current
            if (minOffset > s)
                minOffset = s
            val e = segment.endTime - current
            if (maxOffset < e)
                maxOffset = e
        }
        timelinePicker.postInvalidate()
    }

    fun seekToTime(time: Long) {
        // Local midnight of the day three days before today; e.g. on a Thursday afternoon this is
        // Monday at 00:00.
        val threeDaysAgo = Calendar.getInstance().apply {
            timeInMillis = System.currentTimeMillis()
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            add(Calendar.DAY_OF_YEAR, -3)
        }.timeInMillis
        // The second argument is the span in milliseconds from that midnight up to now.
        timelinePicker.resetTo(time, System.currentTimeMillis() - threeDaysAgo, -1)
    }

    fun setLoading(visible: Boolean) {
        loadingBar.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setInteractive(interactive: Boolean) {
        // Passes the flag straight to the picker's limit-to-now setting.
        timelinePicker.setLimitToNow(interactive)
    }

    interface IPlaybackWindowTarget : ITarget {
        fun onSeekRequested(segment: TimelinePicker.Segment?, time: Long)
    }
}
