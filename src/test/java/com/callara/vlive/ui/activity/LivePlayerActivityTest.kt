/*
 * Drives LivePlayerActivity under Robolectric with no login result, so it starts on its error
 * screen. The tests then feed it channel data and keys to check which windows open, how focus
 * moves between the category and channel lists, and what the pause dialog's buttons do. Windows
 * are found through WindowManagerGlobal because each lives in its own window root. The main looper
 * is idled for set times so delayed posts, such as the list's 300 ms focus, run before assertions.
 */
package com.callara.vlive.ui.activity

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManagerGlobal
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView
import com.callara.vlive.lib.R
import com.callara.vlive.ui.UiTestHost
import com.callara.vlive.view.TvVerticalGridView
import com.xyz.module.auth.AuthModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LivePlayerActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var activity: LivePlayerActivity

    @Before
    fun startWithoutLogin() {
        UiTestHost.giveVliveModuleContext(app)
        // The error screen shows the device's serial, which falls back to the ANDROID_ID.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // Cleared before the activity is built, so it starts as a device that has not logged in.
        AuthModule.loginResult = null
        activity = Robolectric.buildActivity(LivePlayerActivity::class.java).setup().get()
        // 600 ms of looper time lets the start-up work the activity posts with a delay run before
        // any test looks at the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
    }

    @Test
    fun withoutALoginResultTheScreenAsksToLogInAgain() {
        // The prompt is the failure reason and the suggested action, joined by a comma and a
        // space.
        assertEquals(
            app.getString(R.string.fail_reason_no_login_data) + ", " + app.getString(R.string.fail_opt_re_login),
            activity.findViewById<TextView>(R.id.tv_error_prompt).text.toString()
        )
    }

    /** Whether a window holding the view [id] is on screen. */
    private fun shown(id: Int) = WindowManagerGlobal.getInstance().windowViews.any { it.findViewById<View>(id) != null }

    /**
     * Calls onKeyUp directly, skipping dispatch through the view tree. The result tells whether
     * the activity handled the key.
     */
    private fun keyUp(code: Int) = activity.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code))

    @Test
    fun keysOpenTheNumberWindowTheChannelBarAndTheChannelList() {
        // The presenter, made once logged in, is PlayManager's worker; a stand-in plays here.
        UiTestHost(activity).attachPlayManager()
        activity.showPlayerData(UiTestHost.channelData(UiTestHost.channel(1, "One"), UiTestHost.channel(2, "Two")), null)

        assertTrue(keyUp(KeyEvent.KEYCODE_5))
        assertTrue(shown(R.id.tv_channel_num_input))
        // Up opens the channel bar while the number window is still up, so the OK below has to
        // close both.
        assertTrue(keyUp(KeyEvent.KEYCODE_DPAD_UP))
        assertTrue(shown(R.id.tv_current_selected_channel))
        // OK outside a playback opens the channel list and closes the other windows.
        assertTrue(keyUp(KeyEvent.KEYCODE_DPAD_CENTER))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shown(R.id.tvgv_channel_list))
        assertFalse(shown(R.id.tv_channel_num_input))
        assertFalse(shown(R.id.tv_current_selected_channel))
    }

    @Test
    fun upOnACategorysFirstChannelFocusesThePreviousCategorysLastAndOkPlaysIt() {
        val host = UiTestHost(activity).apply { attachPlayManager() }
        val two = UiTestHost.channel(2, "Two")
        val data = UiTestHost.channelData(UiTestHost.channel(1, "One"), two)
        // The added category holds only channel 5, so its first channel is Five and the first
        // category's last channel is Two.
        data.categories.addAll(UiTestHost.channelData(UiTestHost.channel(5, "Five")).categories)
        activity.showPlayerData(data, null)
        assertTrue(keyUp(KeyEvent.KEYCODE_DPAD_CENTER))
        // The list focuses its channel 300 ms after it shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        val root = WindowManagerGlobal.getInstance().windowViews.first { it.findViewById<View>(R.id.tvgv_channel_list) != null }
        val categories = root.findViewById<TvVerticalGridView>(R.id.tvgv_channel_category)
        val channels = root.findViewById<TvVerticalGridView>(R.id.tvgv_channel_list)
        // The second category's first channel holds the focus.
        categories.requestFocus()
        // Selecting category 1 and idling 200 ms lets the channel list fill with that category's
        // channels before position 0 is picked.
        categories.selectedPosition = 1
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        channels.selectedPosition = 0
        channels.requestFocus()
        shadowOf(Looper.getMainLooper()).idle()

        // Up from the first channel of a category is expected to move to the previous category and
        // focus its last channel: category 0, channel 1, which is Two.
        channels.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(0, categories.selectedPosition)
        assertEquals(1, channels.selectedPosition)
        assertTrue(channels.hasFocus())
        // The test then waits until the worker has recorded a channel.
        root.findFocus().performClick()
        UiTestHost.idleUntil { host.played.isNotEmpty() }
        assertEquals(listOf(two), host.played)
    }

    @Test
    fun tvBusTimeoutDialogOpensTheInspectionProgramAndClosingItEndsTheScreen() {
        val action = "com.xyz.tester.NETWORK_INSPECTION"
        // Lets the package manager resolve the inspection intent that the dialog's button sends.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(action), ResolveInfo().apply {
            isDefault = true
            activityInfo = ActivityInfo().apply { packageName = "com.xyz.tester"; name = "Inspection" }
        })

        activity.pausePlayback()
        // The dialog is expected to show two buttons. Index 1 starts the inspection program with
        // autoStart set to true, and index 0 ends the screen.
        val buttons = ShadowDialog.getLatestDialog().findViewById<LinearLayout>(R.id.xyz_dialog_buttons)
        assertEquals(2, buttons.childCount)
        buttons.getChildAt(1).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(action, started.action)
        assertTrue(started.getBooleanExtra("autoStart", false))

        buttons.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
