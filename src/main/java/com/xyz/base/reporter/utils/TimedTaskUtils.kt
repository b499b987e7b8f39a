/*
 * Schedules an RTC wake-up alarm that starts the given service class with the given action. Below
 * KitKat the alarm repeats every intervalMillis; from KitKat on it fires once within a window of
 * that length.
 */
package com.xyz.base.reporter.utils

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

object TimedTaskUtils {

    fun scheduleServiceAlarm(
        context: Context,
        triggerAtMillis: Long,
        intervalMillis: Long,
        cls: Class<*>,
        action: String
    ) {
        // 创建意图
        val intent = Intent(context, cls)
        intent.action = action
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent for the same class
        // and action, so calling this again replaces the earlier alarm instead of adding one.
        val pending = PendingIntent.getService(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )

        // 设置定时任务
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val currentapiVersion = Build.VERSION.SDK_INT
        if (currentapiVersion < Build.VERSION_CODES.KITKAT) {
            am.setRepeating(
                AlarmManager.RTC_WAKEUP, triggerAtMillis, intervalMillis,
                pending
            )
        } else {
            // Here intervalMillis is the window length, not a period: with 60000 the system may
            // deliver anywhere in the minute after triggerAtMillis, and only once.
            am.setWindow(
                AlarmManager.RTC_WAKEUP, triggerAtMillis,
                intervalMillis, pending
            )
        }
    }
}
