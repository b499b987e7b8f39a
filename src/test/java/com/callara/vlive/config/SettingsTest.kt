package com.callara.vlive.config

import com.callara.vlive.bean.settings.PlayerSetting
import com.callara.vlive.bean.settings.RatioSetting
import com.callara.vlive.bean.settings.ScaleSetting
import com.callara.vlive.bean.settings.SettingsHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Play settings: defaults per channel type from the local config (assets config/main.json and a
 * device override), and a saved value read back over them.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @Test
    fun savedSettingsWinOverThePerTypeDefaultsOfTheLocalConfig() {
        LocalConfigManager.init(RuntimeEnvironment.getApplication())
        val config = LocalConfigManager.settingConfig!!
        assertEquals("auto", LocalConfigManager.playSetting!!.renderer)
        assertEquals(listOf(PlayerSetting.SYS_HW, PlayerSetting.IJK_HW, PlayerSetting.IJK_SW), config.getDefaultAlternativePlayers().toList())
        // what a device file adds: vlive channels default to ExoPlayer and a 16:9 picture
        config.applyJson(JSONObject("""{"player": {"vlive": {"default_player": "exo_hw"}},
            "ratio": {"vlive": {"default_ratio": "ratio_16x9"}}}"""), emptyMap())

        val vlive = 1
        val saved = listOf(SettingsHelper.parse(ScaleSetting.STORE_KEY, "${ScaleSetting.SCALE_FILL}", vlive)!!)
        val settings = SettingsHelper.mergedWithDefaultPlaySetting(saved, vlive)

        assertEquals("${ScaleSetting.SCALE_FILL}", settings[0].getStringifiedConfig())
        assertEquals(2, (settings[1] as RatioSetting).getRatioMode())
        assertEquals(PlayerSetting.EXO_HW, (settings[2] as PlayerSetting).getPlayerType())
        // an ez live channel keeps the main file's defaults
        assertEquals(PlayerSetting.SYS_HW, PlayerSetting(null, 0).getPlayerType())
    }
}
