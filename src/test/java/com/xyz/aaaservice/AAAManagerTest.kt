/*
 * Checks the AAA client's whole cycle against an AAAService created in-process. Binding fails
 * while no package of the service's name is installed. It succeeds once the package manager knows
 * that package and the shadow application routes the bind to the service's binder. A listener is
 * registered only inside runWhenConnected, and its result arrives after the main looper is idled.
 * That same result must then stay readable by product code until logout clears it.
 */
package com.xyz.aaaservice

import android.app.Application
import android.content.ComponentName
import android.content.pm.PackageInfo
import android.os.Looper
import com.callara.launcher.aaaservice.AAAService
import com.xyz.aaaservice.bean.AuthResult
import com.xyz.aaaservice.support.AAAManager
import com.xyz.aaaservice.support.DefaultAuthListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The AAA client against the stand-in of the launcher program's AAA service. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AAAManagerTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bindsTheLaunchersServiceWhenInstalledAndPassesOnItsAuthResult() {
        assertFalse("the launcher program is not installed", AAAManager.bind(app))

        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.callara.launcher.aaaservice" })
        // Building through Robolectric's controller runs the service's onCreate before onBind
        // hands out the binder that the shadow returns for this component.
        val service = Robolectric.buildService(AAAService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName("com.callara.launcher.aaaservice", AAAService::class.java.name), service.onBind(null))
        assertTrue(AAAManager.bind(app))
        val results = mutableListOf<Pair<AuthResult, String>>()
        AAAManager.runWhenConnected {
            AAAManager.registerListener("ezlive", DefaultAuthListener("screen") { result, tag -> results += result to tag })
        }
        // Connection and listener callbacks wait on the main looper, so results stays empty until
        // this idle runs them.
        shadowOf(Looper.getMainLooper()).idle()

        // single() fails if the listener fired zero times or more than once.
        val (result, tag) = results.single()
        assertEquals("screen", tag)
        // the sign-in grants no product time
        assertEquals(0, result.loginResult!!.productArray.single { it.code == "ezlive" }.validDays)
        // The manager hands back the very result the listener saw, so it keeps the last result per
        // product code.
        assertEquals(result, AAAManager.getAuthResult("ezlive"))

        AAAManager.logout("ezlive")
        assertNull(AAAManager.getAuthResult("ezlive"))
        AAAManager.unbind(app)
    }
}
