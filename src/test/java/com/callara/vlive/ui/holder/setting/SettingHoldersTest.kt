package com.callara.vlive.ui.holder.setting

import android.app.Activity
import android.app.Application
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzUrl
import com.callara.vlive.bean.settings.BaseSetting
import com.callara.vlive.bean.settings.PlayerSetting
import com.callara.vlive.lib.R
import com.callara.vlive.ui.widget.SettingWindow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingHoldersTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val saved = mutableListOf<BaseSetting>()
    private val target = object : SettingWindow.SettingTarget {
        override val context: Context get() = activity
        override val contentView2: View get() = activity.window.decorView
        override fun getSettings(): List<BaseSetting> = emptyList()
        override val url: XyzUrl? get() = null
        override val channel4: XyzChannel? get() = null
        override fun reset() {}
        override fun saveSetting(data: BaseSetting) {
            saved += data
        }
    }

    @Test
    fun playerRowShowsTheSavedPlayerAndSavesTheOnePicked() {
        val holder = SettingHolderFactory.instance!!.createHolder(BaseSetting.CONFIG_PLAYER, FrameLayout(activity), target)
                as PlayerSettingHolder
        val setting = PlayerSetting(PlayerSetting.IJK_HW.toString(), 0)

        holder.bind(setting)
        assertTrue(holder.itemView.findViewById<RadioButton>(R.id.rb_ijk_hw).isChecked)
        // Showing the setting saves nothing.
        assertTrue(saved.isEmpty())

        holder.itemView.findViewById<RadioButton>(R.id.rb_ijk_sw).isChecked = true
        assertEquals(listOf<BaseSetting>(setting), saved)
        assertEquals(PlayerSetting.IJK_SW, setting.playerType)
    }
}
