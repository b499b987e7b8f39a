/*
 * Shows a network speed in kB that is read from NetworkUtils.computeSpeed on the main thread.
 * Attaching the view starts a loop that reschedules itself, and detaching cancels it.
 */
package com.callara.vlive.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import com.callara.vlive.utils.NetworkUtils
import com.xyz.module.support.view.SettableTextView

@SuppressLint("SimpleDateFormat")
class NetSpeedTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : SettableTextView(context, attrs, defStyleAttr) {
    private val mHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Refreshes the displayed speed once per second while attached.
        mHandler.post(object : Runnable {
            @SuppressLint("SetTextI18n")
            override fun run() {
                val lastTotalRxBytes = NetworkUtils.computeSpeed(context)
                text = String.format("%dkB", lastTotalRxBytes)
                // The runnable posts itself again, so the loop runs until its pending post is
                // removed.
                mHandler.postDelayed(this, 1000)
            }
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Passing null removes every pending callback and message on this handler, which stops the
        // loop once the view is detached.
        mHandler.removeCallbacksAndMessages(null)
    }
}
