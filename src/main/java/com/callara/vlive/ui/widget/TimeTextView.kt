/*
 * Text view that shows the current hours and minutes while it is attached to a window, refreshing
 * once a second.
 */
package com.callara.vlive.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.callara.vlive.utils.XyzDateUtils
import java.util.Date

@SuppressLint("SimpleDateFormat")
class TimeTextView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val mHandler by lazy {
        Handler(Looper.getMainLooper())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The runnable reposts itself every 1000 ms, so the shown minute changes within a second
        // of the clock turning over, and it keeps running until the view is detached.
        mHandler.post(object : Runnable {
            override fun run() {
                text = XyzDateUtils.getFormatter("HH:mm").format(Date(System.currentTimeMillis()))
                mHandler.postDelayed(this, 1000)
            }
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes the pending repost, which ends the loop so the view stops updating once
        // detached.
        mHandler.removeCallbacksAndMessages(null)
    }
}
