/*
 * Shows a popup seek bar over one program's time span, where the bar's progress is milliseconds
 * after the program start. bindProgram sets startTime, endTime, the bar's range and a one-minute
 * key step, and should run before the window is shown because the listener and the key handling
 * add startTime to progress. Left/right and media keys move the bar on key down, and the key up
 * reports the minute-rounded absolute time to the Target. Each progress change reformats the
 * floating current-time label and slides it over the thumb.
 */
package com.callara.vlive.ui.widget

import android.os.Build
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import com.callara.vlive.base.BaseWindow
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.lib.R
import com.callara.vlive.utils.XyzDateUtils
import java.util.Date
import kotlin.math.min

class SingleProgramSeekBarWindow(target: Target) : BaseWindow<SingleProgramSeekBarWindow.Target>(target, R.layout.layout_single_prgram_seekbar_window) {

    private val tvStart: AppCompatTextView by lazy {
        contentView.findViewById<AppCompatTextView>(R.id.tv_seek_start)
    }
    private val tvEnd: AppCompatTextView by lazy {
        contentView.findViewById<AppCompatTextView>(R.id.tv_seek_end)
    }
    private val sbProgress: AppCompatSeekBar by lazy {
        contentView.findViewById<AppCompatSeekBar>(R.id.sb_progress)
    }
    private val tvCurrent: AppCompatTextView by lazy {
        contentView.findViewById<AppCompatTextView>(R.id.tv_seek_current)
    }

    /**
     * Epoch milliseconds; both stay -1 until bindProgram runs.
     */
    private var startTime = -1L
    private var endTime = -1L

    init {
        width = context.resources.getDimension(R.dimen.px1280).toInt()
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        animationStyle = R.style.tito
        isFocusable = true
        sbProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress is an offset from startTime, so adding the two gives the wall-clock
                // time shown as hours and minutes; this fires for user drags, key moves and seekTo
                // alike.
                tvCurrent.text = XyzDateUtils.getFormatter("HH:mm").format(Date(startTime + progress))
                updateThumbPosition()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
    }

    private var keyPressed = false
    /**
     * Despite its name this list holds the right and fast-forward keys, which increase progress,
     * while rightKeyCodes holds left and rewind, which decrease it.
     */
    private val leftKeyCodes = arrayOf(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)
    private val rightKeyCodes = arrayOf(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND)

    override fun handleKeyEvent(event: KeyEvent): Boolean {
        val shouldHandle = (event.keyCode in leftKeyCodes || event.keyCode in rightKeyCodes) || (event.keyCode in arrayOf(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        if (!shouldHandle) return false
        // Up/down keys are consumed without moving the progress
        if (event.keyCode !in leftKeyCodes && event.keyCode !in rightKeyCodes) return true
        // Called for every horizontal key event, on both key down and key up.
        scheduleAutoDismiss()
        if (event.action == KeyEvent.ACTION_DOWN) {
            // keyProgressIncrement is the 60,000 ms set in bindProgram, so each press moves the
            // bar by one minute.
            val amount = if (event.keyCode in leftKeyCodes) {
                sbProgress.keyProgressIncrement
            } else {
                -sbProgress.keyProgressIncrement
            }
            // The two-argument setProgress animates the change and exists only from API 24, so
            // older versions jump straight to the value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sbProgress.setProgress(sbProgress.progress + amount, true)
            } else {
                sbProgress.progress = sbProgress.progress + amount
            }
            // Records that a down was seen here, so a key up with no matching down does not
            // trigger a seek.
            keyPressed = true
        } else if (keyPressed && event.action == KeyEvent.ACTION_UP) {
            val position = startTime + sbProgress.progress
            // Integer division floors the absolute time to a whole multiple of the increment; e.g.
            // position 1,000,095,000 with 60,000 gives 16,668, and 16,668 × 60,000 =
            // 1,000,080,000, which drops 15 seconds.
            val coceffience = position / sbProgress.keyProgressIncrement
            target.onSeekTo(coceffience * sbProgress.keyProgressIncrement)
            keyPressed = false
        }
        return true
    }

    override fun showContent() {
        showAtLocation(target.parentView, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, target.context.resources.getDimension(R.dimen.px48).toInt())
        // Delayed by 32 ms so focus and label placement happen after the popup is shown;
        // updateThumbPosition reads view widths, which are zero before layout.
        contentView.postDelayed({
            sbProgress.requestFocus()
            updateThumbPosition()
        }, 32)
    }

    /**
     * position is an offset in milliseconds from startTime, not an epoch time, and SeekBar clamps
     * it to the range 0..max.
     */
    fun seekTo(position: Long) {
        sbProgress.progress = position.toInt()
    }

    fun bindProgram(program: XyzProgram) {
        startTime = program.startTime - 0
        // A live program, or one whose end is still ahead, is cut off at the current time so the
        // bar cannot reach the future.
        endTime = if (program.isOnLive) {
            System.currentTimeMillis()
        } else {
            min(program.endTime + 0, System.currentTimeMillis())
        }
        tvStart.text = XyzDateUtils.getFormatter("HH:mm").format(Date(startTime))
        tvEnd.text = XyzDateUtils.getFormatter("HH:mm").format(Date(endTime))
        // The range in milliseconds, stored as an Int.
        sbProgress.max = (endTime - startTime).toInt()
        sbProgress.keyProgressIncrement = 60 * 1000
    }

    private fun updateThumbPosition() {
        val current = sbProgress.progress.toFloat()
        val max = sbProgress.max.toFloat()
        // Fraction of the track covered; e.g. progress 30 of max 120 gives 0.25.
        val percentage = (current / max)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Centres the label on the thumb: track width times the fraction, minus half the label
            // width, plus twice thumbOffset. With width 1000, paddings of 20 each, fraction 0.5,
            // label width 100 and thumbOffset 16 this gives 960 × 0.5 − 50 + 32 = 462. It animates
            // over 80 ms here, while the branch below sets it at once.
            tvCurrent.animate().translationX((sbProgress.width - sbProgress.paddingLeft - sbProgress.paddingRight) * percentage - tvCurrent.width / 2 + sbProgress.thumbOffset * 2).setDuration(80).setInterpolator(decelerateInterpolator).start()
        } else {
            tvCurrent.translationX = (sbProgress.width - sbProgress.paddingLeft - sbProgress.paddingRight) * percentage - tvCurrent.width / 2 + sbProgress.thumbOffset * 2
        }
    }

    companion object {
        private val decelerateInterpolator = DecelerateInterpolator()
    }

    interface Target : ITarget {
        /**
         * Receives the chosen epoch time in milliseconds, floored to the key step.
         */
        fun onSeekTo(value: Long)
    }
}
