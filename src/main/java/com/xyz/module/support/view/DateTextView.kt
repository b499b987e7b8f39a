/*
 * Shows the current time as text in a pattern read from XML, "hh:mm" by default, and keeps it
 * current with a repeating ticker. The text is set once during construction. Attaching to a window
 * posts the ticker, which rewrites the text and reposts itself every updateInterval milliseconds
 * (60000 by default), and detaching removes it.
 */
package com.xyz.module.support.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.xyz.module.support.R
import java.text.SimpleDateFormat
import java.util.Date

@SuppressLint("SimpleDateFormat")
class DateTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatTextView(context, attrs, defStyle) {

    private var dateFormat: SimpleDateFormat
    private var updateInterval: Int

    init {
        val att = context.obtainStyledAttributes(attrs, R.styleable.DateTextView)
        // With the default 12-hour pattern, 14:05 displays as "02:05".
        val format = att.getString(R.styleable.DateTextView_dateFormat) ?: "hh:mm"
        dateFormat = SimpleDateFormat(format)
        updateInterval = att.getInt(R.styleable.DateTextView_updateInterval, 60000)
        att.recycle()
        updateTime()
    }

    private val ticker = object : Runnable {
        override fun run() {
            updateTime()
            // Reposts itself every updateInterval ms until stopTicking runs on detach.
            handler.postDelayed(this, updateInterval.toLong())
        }
    }

    private fun startTicking() {
        // This runs after attach, when the view's handler exists, so the first update happens at
        // once rather than after one interval.
        handler.post(ticker)
    }

    private fun stopTicking() {
        // Removes only the ticking runnable from this handler.
        handler.removeCallbacks(ticker)
    }

    private fun updateTime() {
        text = dateFormat.format(Date(System.currentTimeMillis()))
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startTicking()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopTicking()
    }

    companion object
}
