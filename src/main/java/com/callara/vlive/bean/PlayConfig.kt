/*
 * Parses a newline-separated key=value string on the first property read and exposes typed
 * playback settings. Each setting falls back to its own default when the key is absent or its
 * value does not parse.
 */
package com.callara.vlive.bean

import com.callara.vlive.VliveModule
import java.io.Serializable

class PlayConfig(playCfgStr: String? = null) : Serializable {
    private val valMap by lazy {
        try {
            // One key=value per line. Lines without '=' are dropped, the value is everything after
            // the first '=', a repeated key keeps its last value, and keys are not trimmed.
            playCfgStr?.lines()?.filter { it.contains("=") }?.associate { pair ->
                pair.split("=", limit = 2).let { it[0] to it[1] }
            } ?: emptyMap()
        } catch (e: Exception) {
            // Any parse failure leaves the whole map empty, so every property returns its default.
            e.printStackTrace()
            emptyMap()
        }
    }

    /**
     * player is compared with the player constants and decode with the decode constants. The
     * decode default of 0 matches neither decode constant.
     */
    companion object {
        const val UNSPECIFIED = 0
        const val ANDROID_MEDIA_PLAYER = 1
        const val IJK_PLAYER = 2
        const val EXO_PLAYER = 3
        const val HARDWARE_DECODE = 1
        const val SOFTWARE_DECODE = 2
    }

    val mask get() = valMap["mask"]

    val renderer get() = valMap["renderer"]

    val decode get() = valMap["decode"]?.toIntOrNull() ?: 0

    val player get() = valMap["player"]?.toIntOrNull() ?: UNSPECIFIED

    val scaleX get() = valMap["scaleX"]?.toFloatOrNull() ?: 1F
    val scaleY get() = valMap["scaleY"]?.toFloatOrNull() ?: 1F

    val offsetX get() = valMap["offsetX"]?.toIntOrNull() ?: 0
    val offsetY get() = valMap["offsetY"]?.toIntOrNull() ?: 0

    /**
     * Only a case-insensitive "true" gives true.
     */
    val showBoxInfo get() = valMap["showBoxInfo"]?.toBoolean() ?: false

    /**
     * These keys differ from the property names: boxInfoTime and boxInfoInterval.
     */
    val showBoxInfoTime get() = valMap["boxInfoTime"]?.toLongOrNull() ?: 1L
    val showBoxInfoInterval get() = valMap["boxInfoInterval"]?.toLongOrNull() ?: 5L

    /**
     * Without a key, the value comes from the module-wide setting each time it is read.
     */
    val playbackDays get() = valMap["playbackDays"]?.toIntOrNull() ?: VliveModule.playDays


    /**
     * Leaves out mask, decode, player and playbackDays.
     */
    override fun toString(): String {
        return "renderer=$renderer, scaleX=$scaleX, scaleY=$scaleY, offsetX=$offsetX, offsetY=$offsetY, showBoxInfo=$showBoxInfo, showBoxInfoTime=$showBoxInfoTime, showBoxInfoInterval=$showBoxInfoInterval"
    }
}
