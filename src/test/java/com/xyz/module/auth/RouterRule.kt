package com.xyz.module.auth

import android.content.Intent
import android.os.Looper
import com.alibaba.android.arouter.launcher.ARouter
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * ARouter over the application of the running test (its routes found through [ShadowDexFile]);
 * destroy() afterwards lets the next test's application init it again.
 */
class RouterRule : ExternalResource() {
    override fun before() {
        AuthModule.loginResult = null
        ARouter.openDebug()
        ARouter.init(RuntimeEnvironment.getApplication())
    }

    override fun after() {
        AuthModule.loginResult = null
        ARouter.getInstance().destroy()
    }

    companion object {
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
