/*
 * Binds a PlayerSetting to a radio group of player-type buttons, saves the user's choice through
 * the setting target, and hides buttons whose player is not an allowed alternative for the current
 * channel type. The init block fills one map from button ids to player-type constants, and both
 * directions use it. The checked-change listener reads it from id to type. bindData reads it from
 * configured type back to button id. The listener is attached in initListeners and removed in
 * onItemRecycled, so a recycled row no longer writes into a setting.
 */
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
     * Keys are button view ids and values are PlayerSetting type constants; a lookup for an id
     * that is not in the map returns 0.
     */
    private val playerTypeMap = SparseIntArray()

    /**
     * This runs at construction, so the lazy button lookups resolve here, before any listener or
     * binding uses the map.
     */
    init {
        playerTypeMap.put(sysHwButton.id, PlayerSetting.SYS_HW)
        playerTypeMap.put(ijkHwButton.id, PlayerSetting.IJK_HW)
        playerTypeMap.put(ijkSwButton.id, PlayerSetting.IJK_SW)
    }

    override fun initListeners() {
        super.initListeners()
        playerSettingsGroup.setOnCheckedChangeListener { _, checkedId ->
            data?.let {
                it.playerType = playerTypeMap.get(checkedId)
                target?.saveSetting(it)
            }
        }
    }

    override fun onItemRecycled() {
        super.onItemRecycled()
        playerSettingsGroup.setOnCheckedChangeListener(null)
    }

    override fun bindData(data: PlayerSetting) {
        super.bindData(data)
        val playerType = data.playerType
        sysHwButton.isChecked = playerType == PlayerSetting.SYS_HW
        ijkHwButton.isChecked = playerType == PlayerSetting.IJK_HW
        ijkSwButton.isChecked = playerType == PlayerSetting.IJK_SW

        val config = LocalConfigManager.settingConfig
        val channel = target?.currentChannel
        // Channel type picks which list of alternative players applies
        val alternative = when (channel?.type) {
            // Type 0 uses the Ezlive list and types 1 and 2 use the Vlive list. A null channel or
            // any other type falls back to the default list, and a missing config gives an empty
            // array.
            0 -> {
                config?.getEzliveAlternativePlayers()
            }
            1, 2 -> {
                config?.getVliveAlternativePlayers()
            }
            else -> {
                config?.getDefaultAlternativePlayers()
            }
        } ?: emptyArray()

        // Collects button ids in config order; for example, a list of [IJK_SW, EXO_HW] yields only
        // the IJK_SW button's id.
        val keys = ArrayList<Any?>()
        for (idx in alternative.indices) {
            val player = alternative[idx]
            // indexOfValue gives the slot of the first entry holding this type, or -1 when no
            // button maps to it.
            val playerIdx = playerTypeMap.indexOfValue(player)
            // A configured player with no button here (e.g. EXO_HW) is skipped.
            if (playerIdx < 0) continue
            val key = playerTypeMap.keyAt(playerIdx)
            keys.add(key)
        }
        val alternatives = keys

        // A button stays visible only when its id was produced by the loop above.
        ijkHwButton.visibility =
            if (alternatives.contains(ijkHwButton.id)) View.VISIBLE else View.GONE
        ijkHwButton.visibility =
            if (alternatives.contains(ijkHwButton.id)) View.VISIBLE else View.GONE
        ijkSwButton.visibility =
            if (alternatives.contains(ijkSwButton.id)) View.VISIBLE else View.GONE
    }
}
