/*
 * Tests AuthModule directly: what its initial provider loads, the timer that a login result
 * starts, and the rule that decides which products are entitled. loginResult builds a LoginResult
 * with fixed tokens and user id 7, plus the given expiry in seconds and days left per product id;
 * the backend and screen tests use it too. RouterRule clears the login result before and after
 * each test, so a result set in one test does not leak into the next.
 */
package com.xyz.module.auth

import android.app.Application
import android.os.Looper
import com.callara.vlive.start.ShadowDexFile
import com.xyz.module.auth.entity.AuthState
import com.xyz.module.auth.entity.LoginResult
import com.xyz.module.auth.ui.AuthService
import com.xyz.module.auth.ui.BridgeActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** A login result as a successful login passes it on. */
fun loginResult(expireTimeSec: Long, vararg days: Pair<String, Int>): LoginResult = object : LoginResult {
    override val cmsToken = "cms"
    override val ezToken = "ez"
    override val userId = 7
    override val isPermanent = false
    // Only expireTimeSec follows the argument; expireTime stays 0.
    override val expireTime = 0L
    override val expireTimeSec = expireTimeSec
    // Each (id, days) pair becomes one ProductInfo, in the order given.
    override val productInfoList = days.map { (id, d) ->
        object : LoginResult.ProductInfo {
            override val id = id
            override val vailDays = d
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowDexFile::class])
class AuthModuleTest {
    @get:Rule
    val router = RouterRule()

    @Test
    fun startUpReadsTheSettingsAndStartsTheCheckService() {
        // AuthInitialContentProvider ran with the application
        assertEquals("/auth/page/tv/svc_login", AuthModule.loginPagePath)
        assertEquals("/vlive/page/main", AuthModule.mainPagePath)
        assertArrayEquals(arrayOf("ezlive"), AuthModule.getProducts)
        val app = RuntimeEnvironment.getApplication()
        // The provider has started AuthService by this point, so it is the first queued service.
        assertEquals(AuthService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun aLoginResultArmsTheExpiredPageAfterItsMaxAge() {
        AuthModule.loginResult = loginResult(5, "ezlive" to 30)
        // With a 5-second max age, nothing is started after 4 s of looper time; the next second
        // passes the deadline.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val intent = RouterRule.nextStarted()!!
        assertEquals(BridgeActivity::class.java.name, intent.component!!.className)
        // what=0 is the extra that the page opened at expiry carries.
        assertEquals(0, intent.getIntExtra("what", -1))
    }

    @Test
    fun everyConfiguredProductNeedsDaysLeft() {
        assertEquals(AuthState.OK, AuthModule.checkAuthState(loginResult(0, "ezlive" to 1)))
        // A configured product with 0 days left is not entitled.
        assertEquals(AuthState.NOT_MATCH, AuthModule.checkAuthState(loginResult(0, "ezlive" to 0)))
        // Days left on a product id that is not configured do not count, because the configured
        // list holds only ezlive.
        assertEquals(AuthState.NOT_MATCH, AuthModule.checkAuthState(loginResult(0, "live" to 9)))
    }
}
