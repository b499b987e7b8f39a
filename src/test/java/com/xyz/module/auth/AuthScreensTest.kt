/*
 * Drives the auth screens that need no backend: the bridge notice dialog, the app password gate,
 * the STB login and the STB index pages. Each test builds the activity with Robolectric, acts on
 * its views, and reads the outcome from the latest dialog, the latest toast or the next started
 * activity. RouterRule supplies the provider and ARouter setup, and its nextStarted waits for
 * router launches that run on another thread.
 */
package com.xyz.module.auth

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.callara.vlive.start.ShadowDexFile
import com.xyz.module.auth.ui.BridgeActivity
import com.xyz.module.auth.ui.PasswordActivity
import com.xyz.module.auth.ui.StbIndexActivity
import com.xyz.module.auth.ui.StbLoginActivity
import com.xyz.module.auth.ui.SvcAuthActivity
import com.xyz.module.auth.ui.SvcLoginActivity
import com.xyz.module.auth.ui.fragment.StbAuthFragment
import com.xyz.module.auth.ui.fragment.StbGuideFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [ShadowDexFile::class])
class AuthScreensTest {
    @get:Rule
    val router = RouterRule()

    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun theAlmostExpiredNoticeClosesOnItsButtonAndAnUnknownCodeClosesAtOnce() {
        // what=3 opens a dialog right away; its first button is the one that closes the page.
        val bridge = Robolectric.buildActivity(BridgeActivity::class.java, Intent().putExtra("what", 3)).setup().get()
        val buttons = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(com.xyz.module.support.R.id.xyz_dialog_buttons)
        assertFalse(bridge.isFinishing)
        buttons.getChildAt(0).performClick()
        assertTrue(bridge.isFinishing)
        // With no "what" extra the bridge has nothing to show, so it is already finishing right
        // after setup.
        assertTrue(Robolectric.buildActivity(BridgeActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun theAppPasswordOpensTheLoginPageAndAWrongOneIsRefused() {
        val activity = Robolectric.buildActivity(PasswordActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.edt_pw_input)
        input.setText("654321")
        activity.findViewById<android.view.View>(R.id.btn_confirm).performClick()
        assertEquals(app.getString(R.string.invaild_pw), RouterRule.toastText())
        // A refused password also clears the field.
        assertEquals("", input.text.toString())
        input.setText("123456")
        activity.findViewById<android.view.View>(R.id.btn_confirm).performClick()
        // The launch of the login page is delayed, so 300 ms of looper time have to pass before it
        // appears.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300))
        assertEquals(SvcLoginActivity::class.java.name, RouterRule.nextStarted()!!.component!!.className)
    }

    @Test
    fun theStbLoginSendsADeviceWithoutAccountToSignIn() {
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS)
        // Grants every requested permission, so the login goes ahead instead of asking for
        // permissions.
        shadowOf(app).grantPermissions(*info.requestedPermissions!!)
        // Putting the page on top lets code that checks the foreground task treat it as visible.
        RouterRule.onTop(Robolectric.buildActivity(StbLoginActivity::class.java).setup().get())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.device_need_to_sign_in), RouterRule.toastText())
        // The code page is started after a 2-second delay that follows the toast.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertEquals(SvcAuthActivity::class.java.name, RouterRule.nextStarted()!!.component!!.className)
    }

    /**
     * Returns null when no fragment is attached to fl_stb_index.
     */
    private fun page(activity: StbIndexActivity): Fragment? =
        activity.supportFragmentManager.findFragmentById(R.id.fl_stb_index)

    @Test
    fun theStbIndexShowsThePageThatWhatNamesAndLocksCodeEntryAfterFiveFailures() {
        val guide = Robolectric.buildActivity(StbIndexActivity::class.java).setup().get()
        // With no "what" extra the index shows the guide page.
        assertTrue(page(guide) is StbGuideFragment)

        app.getSharedPreferences("fail_count", Context.MODE_PRIVATE).edit()
            .putString("auth_count", "${System.currentTimeMillis()}|5").commit()
        val index = Robolectric.buildActivity(StbIndexActivity::class.java, Intent().putExtra("what", 2)).setup().get()
        val auth = page(index) as StbAuthFragment
        auth.requireView().findViewById<EditText>(R.id.edt_auth_code).setText("ab-12")
        auth.requireView().findViewById<android.view.View>(R.id.fic_ok).performClick()
        // The expected toast is can_opt_after_x_min with its 2699 replaced by 3.
        assertEquals(app.getString(R.string.can_opt_after_x_min).replace("2699", "3"), RouterRule.toastText())
    }
}
