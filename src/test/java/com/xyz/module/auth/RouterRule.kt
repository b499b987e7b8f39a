package com.xyz.module.auth

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.os.Looper
import com.alibaba.android.arouter.launcher.ARouter
import android.widget.TextView
import com.callara.vlive.start.ShadowDexFile
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start of the auth module in the running test's application: its provider (Robolectric
 * creates no manifest providers) and ARouter, whose routes are found through [ShadowDexFile];
 * destroy() afterwards lets the next test's application init it again.
 */
class RouterRule : ExternalResource() {
    override fun before() {
        AuthModule.loginResult = null
        Robolectric.setupContentProvider(AuthInitialContentProvider::class.java)
        ARouter.openDebug()
        ARouter.init(RuntimeEnvironment.getApplication())
    }

    override fun after() {
        AuthModule.loginResult = null
        ARouter.getInstance().destroy()
    }

    companion object {
        /** Robolectric lists no running task: puts [activity] on top, as it is on a device. */
        fun onTop(activity: Activity) {
            val tasks = listOf(ActivityManager.RunningTaskInfo().apply { topActivity = activity.componentName })
            shadowOf(activity.getSystemService(ActivityManager::class.java)).setTasks(tasks)
        }

        /** The text of the latest toast (Toasty shows it in its own view). */
        fun toastText(): String? = (ShadowToast.getLatestToast()?.view as? TextView)?.text?.toString()

        /** Lets the router's thread finish and runs what it posts; the next started activity. */
        fun nextStarted(): Intent? {
            repeat(100) {
                shadowOf(Looper.getMainLooper()).idle()
                shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { return it }
                Thread.sleep(20)
            }
            return null
        }
    }
}
