/*
 * Finds and launches an activity that answers a network-inspection intent action, and builds
 * pipe-joined text keys for playback, live, vlive and time-shift requests. openInspection checks
 * availability first, then queries the same action again to pick a target. It prefers an activity
 * from the calling app's own package and starts it in a new task with autoStart and testPayload
 * extras. The key builders all go through joinArgs, each putting its type tag first.
 */
package com.xyz.module.helper.support

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import com.xyz.base.utils.L

object HelperSupport {
    fun isInspectionAvailable(context: Context): Boolean {
        val info = context.packageManager.queryIntentActivities(Intent("com.xyz.tester.NETWORK_INSPECTION"),
            PackageManager.MATCH_DEFAULT_ONLY)
        return info.isNotEmpty()
    }

    /**
     * Example: product "p", url "u", channel "c", from 10 and quality 2 give
     * "playback|p|u|c|10|2"; url comes before channelId in the key, unlike the parameter order.
     */
    fun buildPlaybackKey(product: String, channelId: String, from: Long, acceptQuality: Long, url: String): String {
        return joinArgs("playback", product, url, channelId, from, acceptQuality)
    }

    fun buildLiveKey(product: String, channelId: String, url: String): String {
        return joinArgs("live", product, url, channelId)
    }

    fun buildVliveKey(product: String, channelId: String, port: Int, url: String): String {
        return joinArgs("vlive", product, url, channelId, port)
    }

    fun buildTimeShiftKey(product: String, channelId: String, time: Long, url: String): String {
        return joinArgs("timeShift", product, url, channelId, time)
    }

    private fun joinArgs(vararg args: Any): String {
        return args.joinToString("|")
    }

    fun openInspection(context: Context, autoStart: Boolean = true, testPayload: String? = null): Boolean {
        if (!isInspectionAvailable(context)) return false

        var result = false
        try {
            val packageManager = context.packageManager
            val info = packageManager.queryIntentActivities(Intent("com.xyz.tester.NETWORK_INSPECTION"),
                PackageManager.MATCH_DEFAULT_ONLY)
            // 优先使用本应用内的检测页面
            val resolveInfo = info.find { it.activityInfo.packageName == context.packageName }
                ?: info.firstOrNull()
            if (resolveInfo != null) {
                val intent = Intent("com.xyz.tester.NETWORK_INSPECTION")
                intent.apply {
                    putExtra("autoStart", autoStart)
                    putExtra("testPayload", testPayload)
                    component =
                        ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name)
                    // The context passed in may not be an Activity, and starting an activity from
                    // a non-Activity context requires a new task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
                result = true
            }
        } catch (e: Exception) {
            // Any launch failure is only printed and leaves result false.
            e.printStackTrace()
        }
        L.info("Open inspection >>> $result")
        return result
    }
}
