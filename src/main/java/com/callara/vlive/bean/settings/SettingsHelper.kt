/*
 * Builds settings lists from defaults: each merge fills a SparseArray keyed by getType(), lets
 * same-type entries from the given list replace them, and returns the values in ascending type
 * order. The store key decides whether a setting is per-channel or global.
 */
package com.callara.vlive.bean.settings

import android.util.SparseArray
import androidx.core.util.valueIterator

object SettingsHelper {

    /**
     * Keeps only non-channel keys; a later list item with the same type wins over an earlier one,
     * and a type with no default is added beside the defaults.
     */
    fun mergedWithDefaultSetting(list: List<BaseSetting>): List<BaseSetting> {
        val tmp = getDefaultGlobalSettings()
        return list.filter {
            !getChannelConfigKeys().contains(it.getStoreKey())
        }.forEach {
            tmp.put(it.getType(), it)
        }.let {
            tmp.valueIterator().asSequence().toList()
        }
    }

    /**
     * Works like the global merge but keeps only channel keys; defaults get channelId, while list
     * items keep the channel they were built with.
     */
    fun mergedWithDefaultPlaySetting(list: List<BaseSetting>, channelId: Int): List<BaseSetting> {
        val tmp = getDefaultPlaySettings(channelId)
        return list.filter {
            getChannelConfigKeys().contains(it.getStoreKey())
        }.forEach {
            tmp.put(it.getType(), it)
        }.let {
            tmp.valueIterator().asSequence().toList()
        }
    }

    /**
     * Unknown keys give null, and a null value passes on as a null config.
     */
    fun parse(key: String, value: Any?, channelId: Int = -1): BaseSetting? = when(key) {
        "scale_mode" -> ScaleSetting(value?.toString(), channelId)
        "ratio_mode" -> RatioSetting(value?.toString(), channelId)
        "player_cfg" -> PlayerSetting(value?.toString(), channelId)
        else -> null
    }

    private fun getChannelConfigKeys() = listOf(
        "scale_mode",
        "ratio_mode",
        "player_cfg"
    )

    private fun getDefaultGlobalSettings(): SparseArray<BaseSetting> = SparseArray<BaseSetting>().apply {
        arrayOf(
            FeedbackSetting(null),
            InfoSetting(null),
            RuntimeState(null)
        ).forEach {
            put(it.getType(), it)
        }
    }

    private fun getDefaultPlaySettings(channelId: Int): SparseArray<BaseSetting> = SparseArray<BaseSetting>().apply {
        arrayOf(
            ScaleSetting(null, channelId),
            RatioSetting(null, channelId),
            PlayerSetting(null, channelId)
        ).forEach {
            put(it.getType(), it)
        }
    }
}
