/*
 * Tests LoginInterceptorImpl's routing decision with ARouter postcards and a callback that records
 * each outcome in order. A postcard's extra marks whether its route needs a login: the main page
 * uses 0 and the code page uses -1. When there is no login result, the interceptor interrupts a
 * guarded route and starts the login page itself.
 */
package com.xyz.module.auth

import android.app.Application
import android.content.Intent
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.callback.InterceptorCallback
import com.callara.vlive.start.ShadowDexFile
import com.xyz.module.auth.ui.SvcLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowDexFile::class])
class LoginInterceptorTest {
    @get:Rule
    val router = RouterRule()

    /**
     * The list holds one entry per callback call, so its order and size show both what was decided
     * and how many times.
     */
    private val outcomes = mutableListOf<String>()
    private val callback = object : InterceptorCallback {
        override fun onContinue(postcard: Postcard?) { outcomes += "continue" }
        override fun onInterrupt(exception: Throwable?) { outcomes += "interrupt" }
    }

    /**
     * Extra 0 marks the main route as one that needs a login, as the first test shows.
     */
    private fun mainPage() = Postcard("/vlive/page/main", "vlive").apply { setExtra(0) }

    @Test
    fun anUnloggedUserOnAGuardedRouteIsSentToTheLoginPage() {
        LoginInterceptorImpl().process(mainPage(), callback)
        assertEquals(listOf("interrupt"), outcomes)
        val intent = RouterRule.nextStarted()!!
        assertEquals(SvcLoginActivity::class.java.name, intent.component!!.className)
        // FLAG_ACTIVITY_CLEAR_TASK must be set, so the login page replaces the current task.
        assertNotEquals(0, intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test
    fun aLoggedUserAndTheLoginFreeRoutesPass() {
        // Extra -1 lets the code page pass while loginResult is still null.
        LoginInterceptorImpl().process(Postcard("/auth/page/tv/svc_auth", "auth").apply { setExtra(-1) }, callback)
        AuthModule.loginResult = loginResult(0, "ezlive" to 1)
        LoginInterceptorImpl().process(mainPage(), callback)
        assertEquals(listOf("continue", "continue"), outcomes)
    }
}
