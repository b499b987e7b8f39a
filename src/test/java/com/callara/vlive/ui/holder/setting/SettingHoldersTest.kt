/*
 * Checks setting rows against a target that keeps, in saved, every setting it is asked to save.
 * One test binds a player row by hand and flips its radio buttons. The other opens a full
 * SettingWindow holding one scale setting and moves through it with real key events, so focus
 * search and clicks run as on a device. Both expect the holder to change the bound setting object
 * itself and to pass that same object to saveSetting.
 */
package com.callara.vlive.ui.holder.setting

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzUrl
import com.callara.vlive.bean.settings.BaseSetting
import com.callara.vlive.bean.settings.PlayerSetting
import com.callara.vlive.bean.settings.ScaleSetting
import com.callara.vlive.config.LocalConfigManager
import com.callara.vlive.lib.R
import com.callara.vlive.ui.widget.SettingWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingHoldersTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val saved = mutableListOf<BaseSetting>()
    /**
     * Offers no settings, URL or channel. A test that needs a setting overrides getSettings by
     * delegation.
     */
    private val target = object : SettingWindow.SettingTarget {
        override val context: Context get() = activity
        override val parentView: View get() = activity.window.decorView
        override fun getSettings(): List<BaseSetting> = emptyList()
        override val url: XyzUrl? get() = null
        override val currentChannel: XyzChannel? get() = null
        override fun reset() {}
        override fun saveSetting(data: BaseSetting) {
            saved += data
        }
    }

    @Test
    fun playerRowShowsTheSavedPlayerAndSavesTheOnePicked() {
        // instance is nullable, so !! fails the test if the factory has none. The cast fails if
        // CONFIG_PLAYER builds another holder type.
        val holder = SettingHolderFactory.instance!!.createHolder(BaseSetting.CONFIG_PLAYER, FrameLayout(activity), target)
                as PlayerSettingHolder
        val setting = PlayerSetting(PlayerSetting.IJK_HW.toString(), 0)

        holder.bind(setting)
        assertTrue(holder.itemView.findViewById<RadioButton>(R.id.rb_ijk_hw).isChecked)
        // Showing the setting saves nothing.
        assertTrue(saved.isEmpty())

        holder.itemView.findViewById<RadioButton>(R.id.rb_ijk_sw).isChecked = true
        // Checking the other button saves once and changes playerType on the bound object.
        assertEquals(listOf<BaseSetting>(setting), saved)
        assertEquals(PlayerSetting.IJK_SW, setting.playerType)
    }

    @Test
    fun theDpadReachesTheScaleButtonsInTheSettingWindowAndChoosesOne() {
        LocalConfigManager.init(activity)
        val scale = ScaleSetting("${ScaleSetting.SCALE_FIX}", 0)
        val window = SettingWindow(object : SettingWindow.SettingTarget by target {
            override fun getSettings(): List<BaseSetting> = listOf(scale)
        })
        window.showContent()
        val root = window.contentView.rootView
        // Each round advances 50 ms of looper time and sleeps 20 ms of real time, so both delayed
        // posts and background work move on. Twenty rounds give one second of looper time.
        fun idle() = repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        fun press(code: Int) {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                // Sending through viewRootImpl gives the keys the window's normal dispatch path,
                // including D-pad focus search.
                root.viewRootImpl.dispatchInputEvent(KeyEvent(action, code))
                idle()
            }
        }
        idle()
        root.viewRootImpl.windowFocusChanged(true)

        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(R.id.rb_scale_original, root.findFocus().id)
        // Two more steps right and then OK land on the stretch button, which saves the setting
        // once with SCALE_STRETCH.
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_RIGHT)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(listOf<BaseSetting>(scale), saved)
        assertEquals(ScaleSetting.SCALE_STRETCH, scale.scaleMode)
    }
}
