/*
 * Turns the settings section into integer codes for scale, ratio and player choices per source
 * (default, ezlive, vlive and their playback variants), plus lists that order menu items. Each
 * choice is stored as a name such as scale_fix, and the getters look that name up in valMap, whose
 * built-in table a val_map section can extend or override. applyJson can run more than once and
 * passes each current value to JsonHelper as the default, so a later call layers its keys over an
 * earlier one.
 */
package com.callara.vlive.config

import android.util.SparseArray
import androidx.collection.ArrayMap
import org.json.JSONObject

/**
 * 提供设置的配置、生成匹配的 orders
 */
class SettingConfig(config: JSONObject?, valMapping: Map<Any,Any>?) {

    /**
     * Scale names; the built-in table maps scale_fix to 1.
     */
    private var defaultScale = "scale_fix"
    private var ezliveScale = "scale_fix"
    private var vliveScale = "scale_fix"
    private var ezlivePlaybackScale = "scale_fix"
    private var vlivePlaybackScale = "scale_fix"

    /**
     * Ratio names; ratio_original maps to 0 in the built-in table.
     */
    private var defaultRatio = "ratio_original"
    private var ezliveRatio = "ratio_original"
    private var vliveRatio = "ratio_original"
    private var ezlivePlaybackRatio = "ratio_original"
    private var vlivePlaybackRatio = "ratio_original"

    /**
     * Player names; sys_hw maps to 1, ijk_hw to 2 and ijk_sw to 3.
     */
    private var defaultPlayer = "sys_hw"
    private var ezlivePlayer = "sys_hw"
    private var vlivePlayer = "sys_hw"
    private var ezlivePlaybackPlayer = "sys_hw"
    private var vlivePlaybackPlayer = "sys_hw"
    /**
     * Fallback player lists in preference order, turned into codes by the matching getters.
     */
    private var defaultAlternativePlayers = arrayOf("sys_hw","ijk_hw","ijk_sw")
    private var ezliveAlternativePlayers = arrayOf("sys_hw","ijk_hw","ijk_sw")
    private var vliveAlternativePlayers = arrayOf("sys_hw","ijk_hw","ijk_sw")

    /**
     * Order lists keyed by a name from the order section; getOrders turns both the key and the
     * item names into codes.
     */
    private val orders = ArrayMap<String, Array<String>>()
    private var showTimeLeft = true

    /**
     * 透传值
     */
    private var valMap: MutableMap<Any, Any> = mutableMapOf(
        "opt_scale" to 0,
        "opt_ratio" to 1,
        "opt_player" to 2,
        "opt_auth" to 3,
        "opt_feedback" to 4,
        "opt_device_state" to 5,
        "opt_channel_state" to 6,

        "catg_display" to 0,
        "catg_info" to 1,

        "scale_original" to 0,
        "scale_fix" to 1,
        "scale_stretch" to 2,
        "scale_fill" to 3,

        "ratio_original" to 0,
        "ratio_4x3" to 1,
        "ratio_16x9" to 2,
        "ratio_21x9" to 3,

        "sys_hw" to 1,
        "ijk_hw" to 2,
        "ijk_sw" to 3,
        "exo_hw" to 4,
        "Auto" to "auto",
        "SurfaceView" to "SurfaceView",
        "TextureView" to "TextureView",
    )

    /**
     * Sits after valMap and the field defaults so applyJson finds them set; a null config leaves
     * every default as it is.
     */
    init {
        applyJson(config,valMapping)
    }

    /**
     * Names with no entry in valMap are skipped; e.g. [sys_hw, foo, ijk_sw] gives [1, 3]. A name
     * that maps to a non-Int value, such as Auto, makes the cast throw.
     */
    fun getDefaultAlternativePlayers(): Array<Int> = defaultAlternativePlayers.mapNotNull { valMap[it] as Int? }.toTypedArray()

    /**
     * The stored name must map to an Int in valMap, otherwise the cast throws; the same holds for
     * every getter that returns a single code.
     */
    fun getEzlivePlaybackPlayer(): Int = valMap[ezlivePlaybackPlayer] as Int

    fun getEzlivePlayer(): Int = valMap[ezlivePlayer] as Int

    fun getDefaultPlayer(): Int = valMap[defaultPlayer] as Int

    fun getDefaultRatio(): Int = valMap[defaultRatio] as Int

    fun getDefaultScale(): Int = valMap[defaultScale] as Int

    fun getVlivePlaybackPlayer(): Int = valMap[vlivePlaybackPlayer] as Int

    fun getVlivePlayer(): Int = valMap[vlivePlayer] as Int

    fun getEzliveAlternativePlayers(): Array<Int> = ezliveAlternativePlayers.mapNotNull { valMap[it] as Int? }.toTypedArray()

    fun getEzliveRatio(): Int = valMap[ezliveRatio] as Int

    fun getEzliveScale(): Int = valMap[ezliveScale] as Int

    fun getEzlivePlaybackRatio(): Int = valMap[ezlivePlaybackRatio] as Int

    fun getEzlivePlaybackScale(): Int = valMap[ezlivePlaybackScale] as Int

    /**
     * Maps each order key and its items to codes; e.g. an entry catg_display -> [opt_scale,
     * opt_ratio] becomes 0 -> [0, 1]. Items with no code are skipped.
     */
    fun getOrders(): SparseArray<Array<Int>> = orders.entries.map {
        (valMap[it.key] as Int? to (it.value?.mapNotNull { v->valMap[v] as Int? }?.toTypedArray()
            ?: emptyArray()))
    }.mapNotNull {
        // Drops keys that have no code in valMap, so the !! below cannot fail.
        if (it.first == null) {
            null
        } else {
            it
        }
    }.let {
        // If two keys map to the same code, the later pair replaces the earlier one in the
        // SparseArray.
        SparseArray<Array<Int>>().apply {
            it.forEach { pair ->
                put(pair.first!!, pair.second)
            }
        }
    }

    fun getVliveAlternativePlayers(): Array<Int> = vliveAlternativePlayers.mapNotNull { valMap[it] as Int? }.toTypedArray()

    fun getVliveScale(): Int = valMap[vliveScale] as Int

    fun getVlivePlaybackRatio(): Int = valMap[vlivePlaybackRatio] as Int

    fun getVlivePlaybackScale(): Int = valMap[vlivePlaybackScale] as Int

    fun getVliveRatio(): Int = valMap[vliveRatio] as Int

    /**
     * Merges one settings section into the current state; LocalConfigManager calls it for
     * main.json and then for a matching device file.
     */
    fun applyJson(config: JSONObject?, valMapping: Map<Any,Any>?) {
        // A null section returns before valMapping is merged, so that file's val_map entries are
        // not applied here either.
        config ?: return
        // valMapping must be non-null whenever config is; its entries replace built-in entries
        // that have the same key.
        valMap.putAll(valMapping!!)
        val order: JSONObject? = JsonHelper.getValue(config, null, "order")
        order?.keys()?.forEach {
            // Only order keys present in this section are set; each falls back to its previous
            // list, or to the built-in five items the first time.
            val defValue = orders[it] ?: arrayOf("scale", "ratio", "mViewPlayer", "auth", "feedback")
            orders[it] = JsonHelper.getStringArray(order, defValue, it)
        }
        // Each value is read from a path such as scale.default.default_scale, with the current
        // value passed as the default.
        defaultScale = JsonHelper.getValue(config, defaultScale, "scale", "default", "default_scale")
        ezliveScale = JsonHelper.getValue(config, ezliveScale, "scale", "ezlive", "default_scale")
        vliveScale = JsonHelper.getValue(config, vliveScale, "scale", "vlive", "default_scale")
        ezlivePlaybackScale = JsonHelper.getValue(config, ezlivePlaybackScale, "scale", "ezlive_playback", "default_scale")
        vlivePlaybackScale = JsonHelper.getValue(config, vlivePlaybackScale, "scale", "vlive_playback", "default_scale")
        defaultRatio = JsonHelper.getValue(config, defaultRatio, "ratio", "default", "default_ratio")
        ezliveRatio = JsonHelper.getValue(config, ezliveRatio, "ratio", "ezlive", "default_ratio")
        vliveRatio = JsonHelper.getValue(config, vliveRatio, "ratio", "vlive", "default_ratio")
        ezlivePlaybackRatio = JsonHelper.getValue(config, ezlivePlaybackRatio, "ratio", "ezlive_playback", "default_ratio")
        vlivePlaybackRatio = JsonHelper.getValue(config, vlivePlaybackRatio, "ratio", "vlive_playback", "default_ratio")
        defaultPlayer = JsonHelper.getValue(config, defaultPlayer, "player", "default", "default_player")
        ezlivePlayer = JsonHelper.getValue(config, ezlivePlayer, "player", "ezlive", "default_player")
        vlivePlayer = JsonHelper.getValue(config, vlivePlayer, "player", "vlive", "default_player")
        ezlivePlaybackPlayer = JsonHelper.getValue(config, ezlivePlaybackPlayer, "player", "ezlive_playback", "default_player")
        vlivePlaybackPlayer = JsonHelper.getValue(config, vlivePlaybackPlayer, "player", "vlive_playback", "default_player")
        defaultAlternativePlayers = JsonHelper.getStringArray(config, defaultAlternativePlayers, "player", "default", "alternative_player")
        // The ezlive and vlive lists fall back to the default list just read, not to their own
        // previous values, so a later section that omits them copies the default list.
        ezliveAlternativePlayers = JsonHelper.getStringArray(config, defaultAlternativePlayers, "player", "ezlive", "alternative_player")
        vliveAlternativePlayers = JsonHelper.getStringArray(config, defaultAlternativePlayers, "player", "vlive", "alternative_player")
        JsonHelper.getStringArray(config, defaultAlternativePlayers, "player", "playback", "alternative_player")
        showTimeLeft = JsonHelper.getValue(config, showTimeLeft, "auth", "show_time_left")
    }
}
