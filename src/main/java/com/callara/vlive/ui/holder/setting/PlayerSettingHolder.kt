package com.callara.vlive.ui.holder.setting

import android.util.SparseIntArray
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.appcompat.widget.AppCompatRadioButton
import com.callara.vlive.bean.settings.PlayerSetting
import com.callara.vlive.config.LocalConfigManager
import com.callara.vlive.lib.R
import com.callara.vlive.ui.widget.SettingWindow

/**
 * Declarations here are kept apart from the values they get in init.
 */
@Suppress("JoinDeclarationAndAssignment")
class PlayerSettingHolder(
    parent: ViewGroup,
    target: SettingWindow.SettingTarget?
): BaseSettingHolder<PlayerSetting>(parent, R.layout.item_setting_player, target) {

    private val playerSettingsGroup by lazy {
        itemView.findViewById<RadioGroup>(R.id.rg_player_settings)
    }

    private val sysHwButton by lazy { itemView.findViewById<AppCompatRadioButton>(R.id.rb_sys_hw) }
    private val ijkHwButton by lazy { itemView.findViewById<AppCompatRadioButton>(R.id.rb_ijk_hw) }
    private val ijkSwButton by lazy { itemView.findViewById<AppCompatRadioButton>(R.id.rb_ijk_sw) }
    /**
     * Maps each radio button id to the player type code it stands for.
     */
    private val playerTypeMap = SparseIntArray()

    /**
     * The lazy button lookups run here, during construction, so itemView must already be inflated.
     */
    init {
        playerTypeMap.put(sysHwButton.id, 1)
        playerTypeMap.put(ijkHwButton.id, 4)
        playerTypeMap.put(ijkSwButton.id, 3)
        playerTypeMap.put(ijkSwButton.id, 2)
    }

    override fun initListeners() {
        super.initListeners()
        // SparseIntArray.get returns 0 for an id not in the map.
        playerSettingsGroup.setOnCheckedChangeListener { _, checkedId ->
            data?.let {
                it.playerType = playerTypeMap.get(checkedId)
                target?.saveSetting(it)
            }
        }
    }

    /**
     * Dropping the listener keeps a recycled holder from saving into the setting it last showed.
     */
    override fun onItemRecycled() {
        super.onItemRecycled()
        playerSettingsGroup.setOnCheckedChangeListener(null)
    }

    override fun bindData(data: PlayerSetting) {
        super.bindData(data)
        val playerType = data.playerType
        // A playerType matching none of these codes leaves every button unchecked.
        sysHwButton.isChecked = playerType == 1
        ijkHwButton.isChecked = playerType == 4
        ijkSwButton.isChecked = playerType == 3

        val config = LocalConfigManager.settingConfig
        val channel = target?.channel4
        // Channel type picks which list of alternative players applies
        val alternative = when (channel?.type) {
            0 -> {
                config?.ezliveAlternativePlayers
            }
            1, 2 -> {
                config?.vliveAlternativePlayers
            }
            else -> {
                config?.defaultAlternativePlayers
            }
        } ?: emptyArray()

        val keys = ArrayList<Any?>()
        // Turns each allowed player type code back into the id of the button that selects it.
        for (idx in alternative.indices) {
            val player = alternative[idx]
            val playerIdx = playerTypeMap.indexOfValue(player)
            val key = playerTypeMap.keyAt(playerIdx)
            keys.add(key)
        }
        val alternatives = keys

        // Only the ijk buttons are shown or hidden here; sysHwButton keeps its layout visibility.
        ijkHwButton.visibility =
            if (alternatives.contains(ijkHwButton.id)) View.VISIBLE else View.GONE
        ijkHwButton.visibility =
            if (alternatives.contains(ijkHwButton.id)) View.VISIBLE else View.GONE
        ijkSwButton.visibility =
            if (alternatives.contains(ijkSwButton.id)) View.VISIBLE else View.GONE
    }
}
