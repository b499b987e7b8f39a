/*
 * Turns okdownload's callbacks into one ongoing notification per task, keyed by the task id.
 * taskStart posts an indeterminate bar, infoReady records the total length, each progress call
 * reposts the bar with the speed as its text, and taskEnd cancels the notification. All posts
 * share one lazily built NotificationCompat.Builder, so the channel is created at the first post
 * and tasks share its title and icon. The other callbacks do nothing.
 */
package com.xyz.module.support.upgrade

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import com.xyz.module.support.R

/**
 * Download listener that shows the download's progress in a notification, and removes it when
 * the task ends. Subclasses add their own handling on top of progress and taskEnd.
 */
open class NotificationListener(context: Context) : DownloadListener4WithSpeed() {

    /**
     * The application context when there is one, otherwise the given context; the builder is made
     * with this.
     */
    private val context = context.applicationContext ?: context
    private val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private val builder by lazy {
        // Notification channels exist from Android O on, and creating one with the same id again
        // is allowed. Low importance and alert-once keep the repeated progress updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL, CHANNEL, NotificationManager.IMPORTANCE_LOW)
            )
        }
        NotificationCompat.Builder(this.context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(this.context.getString(R.string.support_download_notification))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
    }
    /**
     * One field serves all tasks of this listener, so it holds the length from whichever task's
     * infoReady came last.
     */
    private var totalLength = 0L

    override fun taskStart(task: DownloadTask) {
        manager.notify(task.id, builder.setProgress(0, 0, true).build())
    }

    override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {}

    override fun connectEnd(
        task: DownloadTask, blockIndex: Int, responseCode: Int,
        responseHeaderFields: MutableMap<String, MutableList<String>>
    ) {}

    override fun infoReady(
        task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean,
        model: Listener4SpeedAssistExtend.Listener4SpeedModel
    ) {
        totalLength = info.totalLength
    }

    override fun progressBlock(task: DownloadTask, blockIndex: Int, currentBlockOffset: Long, blockSpeed: SpeedCalculator) {}

    override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
        // Progress in per mille of the whole length, so lengths beyond Int still fit.
        val permille = if (totalLength > 0) (currentOffset * 1000 / totalLength).toInt() else 0
        // When the length is unknown the bar is indeterminate. Otherwise, a length of 4 GB and an
        // offset of 1 GB gives 250 of 1000.
        manager.notify(
            task.id,
            builder.setProgress(1000, permille, totalLength <= 0).setContentText(taskSpeed.speed()).build()
        )
    }

    override fun blockEnd(task: DownloadTask, blockIndex: Int, info: BlockInfo?, blockSpeed: SpeedCalculator) {}

    override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: Exception?, taskSpeed: SpeedCalculator) {
        manager.cancel(task.id)
    }

    companion object {
        private const val CHANNEL = "upgrade_download"
    }
}
