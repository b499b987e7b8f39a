package com.xyz.base.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import androidx.core.content.ContextCompat

object AndroidUtil {

    /** True when the activity is the top one of the running task */
    @Suppress("DEPRECATION")
    fun isActivityTop(activity: Activity): Boolean = try {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        am.getRunningTasks(1).firstOrNull()?.topActivity == activity.componentName
    } catch (e: Exception) {
        false
    }

    /** An application <meta-data> value as text, [default] when it is absent */
    fun getMetaDataValue(context: Context, key: String, default: String): String = try {
        context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            .metaData?.get(key)?.toString() ?: default
    } catch (e: PackageManager.NameNotFoundException) {
        default
    }

    /** Takes the focus back into the view's window after a window lost it (e.g. to a closed popup) */
    fun fixWindowFocusLost(view: View, requestFocus: Boolean) {
        val root = view.rootView
        root.isFocusable = true
        root.isFocusableInTouchMode = true
        if (requestFocus && root.findFocus() == null) view.requestFocus()
    }

    fun openAppSettings(activity: Activity) {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}"))
        )
    }

    fun hasPermission(activity: Activity, permission: String): Boolean =
        ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED
}
