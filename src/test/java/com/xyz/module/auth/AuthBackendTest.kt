/*
 * Runs the auth screens and the check service against a local backend server started from the
 * stubs/backend directory, which every test reads through base-URL system properties. Before each
 * test the app's base URLs point at that server, the device serial is derived from the MAC, the
 * service provider is created, and every requested permission is granted. Network work finishes on
 * other threads, so idleUntil alternates draining the main looper with real sleeps until a screen
 * shows its result. The tests then check the visible text, toasts and the activities that get
 * started.
 */
package com.xyz.module.auth

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.callara.vlive.start.ShadowDexFile
import com.xyz.module.auth.ui.AuthService
import com.xyz.module.auth.ui.BannedActivity
import com.xyz.module.auth.ui.BridgeActivity
import com.xyz.module.auth.ui.InfoActivity
import com.xyz.module.auth.ui.StbIndexActivity
import com.xyz.module.auth.ui.SvcAuthActivity
import com.xyz.module.auth.ui.SvcLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties
import stub.backend.BackendServer
import com.xyz.base.service.ServiceInitialContentProvider
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.DeviceUtilImpl
import com.xyz.base.utils.EncodeUtil
import android.content.Context
import java.io.File
import java.time.Duration

/**
 * The flows that reach the backend stand-in (stubs/backend), started on this machine. By name
 * order: the check runs while the device has not signed in yet, the login after it.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(application = Application::class, shadows = [ShadowDexFile::class])
class AuthBackendTest {
    /**
     * RouterRule resets the login result and sets up the auth provider and ARouter around each
     * test.
     */
    @get:Rule
    val router = RouterRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun pointAtTheBackend() {
        // Read on each run, but the server is created once per JVM, so every test sees the same
        // port.
        val url = "http://127.0.0.1:${server.port}/"
        for (name in listOf("auth_base_url", "product_base_url", "ip_api_base_url", "app_base_url", "reporter_base_url")) {
            ShadowSystemProperties.override("persist.sys.$name", url)
        }
        // Robolectric's device has no serial (no CPU serial, IMEI or ANDROID_ID): as the app's TestApp
        // does, it is made from the MAC
        DeviceUtil.setImpl(object : DeviceUtilImpl() {
            // The serial is the 32-character MD5 of the MAC address, so the device keeps a stable
            // id across tests.
            override fun getDeviceSn(context: Context?) = EncodeUtil.md5Encode32(getMacAddress())
        })
        // Robolectric creates no manifest providers, so the service module's initial provider has
        // to be created by hand.
        Robolectric.setupContentProvider(ServiceInitialContentProvider::class.java)
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        // Grants every permission the manifest requests, so the screens do not stop at a
        // permission prompt.
        shadowOf(app).grantPermissions(*info.requestedPermissions!!)
    }

    /**
     * Gives up silently after 250 rounds, about 5 s of real time, so a timeout shows up as a
     * failed assertion after the call.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun aNewUserLogsInEndsOnTheAuthCodePageAndHisCodeIsRefused() {
        val login = Robolectric.buildActivity(SvcLoginActivity::class.java).setup().get()
        RouterRule.onTop(login)
        val status = login.findViewById<TextView>(R.id.tv_loading_txt)
        // The status text starts with "[" only when it carries a bracketed error code such as
        // [E200001].
        idleUntil { status.text.startsWith("[") }
        // the stand-in grants no product time: the entitlement check sends the user to a code
        assertEquals("[E200001] ${app.getString(R.string.auth_info_not_match)}", status.text.toString())
        // The redirect to the code page is delayed, so two seconds of looper time have to pass
        // before it is started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val authPage = RouterRule.nextStarted()!!
        assertEquals(SvcAuthActivity::class.java.name, authPage.component!!.className)
        // The code page receives the login page's error line as its prompt extra.
        assertEquals(status.text.toString(), authPage.getStringExtra("prompt"))

        val auth = Robolectric.buildActivity(SvcAuthActivity::class.java, authPage).setup().get()
        val input = auth.findViewById<EditText>(R.id.edt_input)
        input.setText("A1B2C3")
        auth.findViewById<android.view.View>(R.id.btn_confirm).performClick()
        // The input is cleared once the server has answered, which marks the end of the request.
        idleUntil { input.text.isEmpty() }
        assertEquals(app.getString(R.string.illegal_acode), RouterRule.toastText())
        // nextStartedActivity removes what it returns, so null here means a refused code opens no
        // new page.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun aDeviceWithoutSignInGetsTheLoginChangedNoticeFromThePeriodicCheck() {
        val service = Robolectric.buildService(AuthService::class.java).create().get()
        // what a successful login sends; the stand-in knows no sign-in of a fresh device id
        LocalBroadcastManager.getInstance(service).sendBroadcast(Intent("com.xyz.module.auth.START_CHECK_LOGIN_CHANGE"))
        var started: Intent? = null
        // The intent is kept in started because nextStartedActivity removes it from the queue once
        // it has been read.
        idleUntil { shadowOf(app).nextStartedActivity?.also { started = it } != null }
        assertEquals(BridgeActivity::class.java.name, started!!.component!!.className)
        assertEquals(1, started!!.getIntExtra("what", -1))
        // The activity is started from a service context, which on Android needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started!!.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun theInfoPageShowsTheUserAndTheProductsHeHolds() {
        AuthModule.loginResult = loginResult(0, "ezlive" to 10)
        val info = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        val products = info.findViewById<LinearLayout>(R.id.ll_product_infos)
        idleUntil { products.childCount > 0 }
        // The shown id of 7 comes from the userId that loginResult sets.
        assertEquals("7", info.findViewById<TextView>(R.id.tv_id_val).text.toString())
        assertEquals("ezlive", products.getChildAt(0).findViewById<TextView>(R.id.tv_product_name).text.toString())
        assertEquals(app.getString(R.string.fail_opt_re_login), info.findViewById<TextView>(R.id.btn_re_login).text.toString())
        info.findViewById<android.view.View>(R.id.btn_input_auth_code).performClick()
        assertEquals(SvcAuthActivity::class.java.name, RouterRule.nextStarted()!!.component!!.className)
    }

    @Test
    fun theInfoPageLeavesOutAProductTheServerDoesNotKnow() {
        AuthModule.loginResult = loginResult(0, "ezlive" to 10)
        // _products is a static field read by reflection, which is why get and set take null as
        // the receiver.
        val products = AuthModule::class.java.getDeclaredField("_products").apply { isAccessible = true }
        val given = products.get(null)
        // "retired" is listed first, so a page that showed it would put it at child 0 and fail the
        // name check.
        products.set(null, arrayOf("retired", "ezlive"))
        try {
            val info = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
            val shown = info.findViewById<LinearLayout>(R.id.ll_product_infos)
            idleUntil { shown.childCount > 0 }
            assertEquals(1, shown.childCount)
            assertEquals("ezlive", shown.getChildAt(0).findViewById<TextView>(R.id.tv_product_name).text.toString())
        } finally {
            // Restores the configured list, so later tests in the same JVM see the original
            // products.
            products.set(null, given)
        }
    }

    @Test
    fun theBannedPageShowsWhereTheDeviceIsAndLeadsToTheAuthCodePage() {
        val banned = Robolectric.buildActivity(BannedActivity::class.java).setup().get()
        val ip = banned.findViewById<TextView>(R.id.tv_ip)
        idleUntil { ip.text.isNotEmpty() }
        // The IP shown on the page is the address the local server reports for the request, which
        // is loopback.
        assertEquals("127.0.0.1", ip.text.toString())
        banned.findViewById<android.view.View>(R.id.btn_auth).performClick()
        val intent = RouterRule.nextStarted()!!
        assertEquals(SvcAuthActivity::class.java.name, intent.component!!.className)
        assertEquals(app.getString(R.string.device_banned), intent.getStringExtra("prompt"))
    }

    /**
     * The "what" extra picks which fragment goes into fl_stb_index; the !! fails the test if none
     * is attached.
     */
    private fun stbPage(what: Int): Fragment {
        val index = Robolectric.buildActivity(StbIndexActivity::class.java, Intent().putExtra("what", what)).setup().get()
        return index.supportFragmentManager.findFragmentById(R.id.fl_stb_index)!!
    }

    @Test
    fun theStbRestoreOfAnAccountIsRefused() {
        val restore = stbPage(1).requireView()
        restore.findViewById<EditText>(R.id.edt_username).setText("user01")
        val password = restore.findViewById<EditText>(R.id.edt_password)
        password.setText("123456")
        restore.findViewById<android.view.View>(R.id.fic_ok).performClick()
        // The password field is cleared after the server's reply, which marks the end of the
        // request.
        idleUntil { password.text.isEmpty() }
        assertEquals(app.getString(R.string.account_or_pwd_err), RouterRule.toastText())
    }

    @Test
    fun theStbInfoPageShowsTheDeviceAndWhereItIs() {
        val info = stbPage(3).requireView()
        val area = info.findViewById<TextView>(R.id.tv_area)
        idleUntil { area.text.isNotEmpty() }
        // The area text is built from the location data the local server returns for the loopback
        // address.
        assertEquals("Localhost Local Region Localland, Loopback", area.text.toString())
        assertEquals(android.os.Build.MODEL, info.findViewById<TextView>(R.id.tv_model).text.toString())
    }

    /**
     * lazy starts the server on the first access to port, on a free port (0), and it runs for the
     * rest of the JVM.
     */
    companion object {
        /** One stand-in for the run: the app keeps the base URL it first reads. */
        val server: BackendServer by lazy { BackendServer.start(File("stubs/backend"), 0) }
    }
}
