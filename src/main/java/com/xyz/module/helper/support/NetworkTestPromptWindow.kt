/*
 * Shows a bottom popup that offers to open the network inspection page once recordAndMaybeShow has
 * been called often enough within a time window. Suppression is kept in preferences in two ways. A
 * timestamp blocks showing for the rest of that calendar day. The process id, saved whenever the
 * popup is dismissed, keeps it hidden for the rest of this process. A main-looper handler
 * schedules the automatic hide, and both popup and handler are created lazily on first use.
 */
package com.xyz.module.helper.support

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import androidx.core.content.res.ResourcesCompat
import cn.trinea.android.common.util.PreferencesUtils
import com.xyz.base.tvwidget.focusable.FocusableItemContainer
import com.xyz.base.utils.L
import java.util.Calendar
import java.util.Date
import kotlin.math.roundToInt

class NetworkTestPromptWindow(private val anchor: View) {
    private val windowLazy = lazy {
        Window(anchor.context)
    }
    private val handlerLazy = lazy {
        Handler(Looper.getMainLooper())
    }
    private val handler by handlerLazy
    private val window by windowLazy
    /**
     * Times in ms of recent recordAndMaybeShow calls; only those within lastTime of the newest
     * call are kept.
     */
    private val showTimestamps = mutableListOf<Long>()

    /**
     * @return 返回上次设置今天不再提醒的时间戳，单位ms。
     */
    private fun getDontRemindTime() =
        PreferencesUtils.getLong(anchor.context, "t_of_dont_remind")

    /**
     * True when the stored pid matches this process; a saved -1 or a new process id makes it
     * false.
     */
    private fun isDontRemindProcess(): Boolean {
        return Process.myPid() == PreferencesUtils.getInt(anchor.context, "proc_of_dont_remind")
    }

    private fun isDontRemindToday(): Boolean {
        val calendar = Calendar.getInstance()
        val dontRemindTime = getDontRemindTime()
        // Zero or negative means the time was never set, so nothing is suppressed.
        if (dontRemindTime <= 0L) return false

        calendar.time = Date(System.currentTimeMillis())
        val today = calendar.get(Calendar.DAY_OF_YEAR)
        val todayYear = calendar.get(Calendar.YEAR)

        calendar.time = Date(dontRemindTime)
        val last = calendar.get(Calendar.DAY_OF_YEAR)
        val lastYear = calendar.get(Calendar.YEAR)
        L.debug("Compare day >>> day1: $today, day2: $last")
        // Day of year and year must both match, so the same day in another year doesn't count.
        return today == last && todayYear == lastYear
    }

    // 记录不再提醒的进程
    private fun saveDontRemindProcess(dontRemind: Boolean) {
        val value = if (dontRemind) Process.myPid() else -1
        PreferencesUtils.putInt(anchor.context, "proc_of_dont_remind", value)
    }

    // 记录今天不再提醒的时间
    private fun saveDontRemindTime(time: Long) {
        PreferencesUtils.putLong(anchor.context, "t_of_dont_remind", time)
    }

    /**
     * Example: with appearTimes 3 and lastTime 60000, calls at 0, 20 s and 50 s leave three stamps
     * and show the popup. The list is then cleared, so the next show needs three more calls.
     */
    fun recordAndMaybeShow(
        playload: String?,
        delayHide: Long,
        appearTimes: Int,
        lastTime: Long,
    ) {
        val now = System.currentTimeMillis()
        showTimestamps.add(now)
        showTimestamps.removeAll { now - it > lastTime }
        if (showTimestamps.size >= appearTimes) {
            showTimestamps.clear()
            if (!window.isShowing) {
                show(playload, delayHide)
            }
        }
    }

    fun hide() {
        // Cancels any pending auto-hide before dismissing.
        handler.removeCallbacksAndMessages(null)
        window.dismiss()
        // dismiss 后再清理数据
        window.payload = null
    }

    fun show(playload: String?, delayHide: Long) {
        if (isDontRemindToday()) {
            L.warn("Don not remind today, not show.")
            return
        }
        if (isDontRemindProcess()) {
            L.warn("Don not remind in this process, not show.")
            return
        }

        // Drops a pending hide from an earlier show so it can't close this one early.
        handler.removeCallbacksAndMessages(null)
        // A zero delay shows nothing; a negative delay shows the popup with no auto-hide.
        if (delayHide == 0L) return

        window.payload = playload
        window.showAtLocation(anchor, Gravity.BOTTOM, 0, 0)

        if (delayHide > 0) {
            handler.postDelayed({
                hide()
            }, delayHide)
        }
    }

    private inner class Window(context: Context) :
        PopupWindow(context) {
        var payload: String? = null

        init {
            contentView = LayoutInflater.from(context)
                .inflate(R.layout.win_network_test_prompt, null)

            setBackgroundDrawable(
                ResourcesCompat.getDrawable(context.resources,
                    android.R.color.transparent,
                    context.theme))

            // Lets the popup take focus and key input.
            isFocusable = true
            // -1 is MATCH_PARENT, giving a full-width popup.
            width = -1
            height = context.resources.getDimension(R.dimen.px320).roundToInt()
            contentView?.run {

                findViewById<FocusableItemContainer>(R.id.btn_go_test)?.run {
                    setOnClickListener { view ->
                        dismiss()
                        // dismiss() here doesn't clear payload (only hide() does), so the launch
                        // still carries it.
                        HelperSupport.openInspection(view.context, testPayload = payload)
                    }
                }

                findViewById<FocusableItemContainer>(R.id.fic_set_dont_remind)?.run {
                    setOnClickListener {
                        // Records now so isDontRemindToday blocks showing for the rest of this
                        // calendar day.
                        saveDontRemindTime(System.currentTimeMillis())
                        dismiss()
                    }
                }
            }
            setOnDismissListener {
                // Every dismissal, whether by button, timeout or otherwise, marks this process, so
                // show() refuses until the process changes.
                saveDontRemindProcess(true)
            }
        }
    }
}
