/*
 * Builds a ViewPlayer for a channel in three steps: it picks the renderer implementation, then the
 * play type, then the decode type. For each step it takes the channel's playConfig first and falls
 * back to stored settings. The chosen combination is then turned into readable labels and written
 * to both BackdoorWindow and L before the player is returned. Nothing is cached, so every call
 * constructs a new player.
 */
package com.callara.vlive.live.player

import android.content.Context
import android.view.Surface
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.settings.PlayerSetting
import com.callara.vlive.config.LocalConfigManager
import com.callara.vlive.live.player.impl.SurfaceViewPlayerImpl
import com.callara.vlive.live.player.impl.TextureViewPlayerImpl
import com.xyz.base.utils.L
import com.xyz.module.support.backdoor.BackdoorWindow

object PlayerFactory {

    fun create(context: Context, playerSetting: PlayerSetting?, live: XyzChannel?): ViewPlayer {
        // The channel's renderer takes priority over LocalConfigManager.playSetting; if both are
        // null, the when below reaches else and picks SurfaceView.
        val defaultRender: String? = live?.playConfig?.renderer ?: LocalConfigManager.playSetting?.renderer
        val player = when (defaultRender) {
            "SurfaceView" -> SurfaceViewPlayerImpl(context)
            "TextureView" -> TextureViewPlayerImpl(context)
            "auto" -> {
                try {
                    // getMethod throws NoSuchMethodException when the running platform's Surface
                    // lacks getNextFrameNumber, and that sends "auto" to TextureView; when the
                    // method is found, SurfaceView is used.
                    if (Surface::class.java.getMethod("getNextFrameNumber") != null) SurfaceViewPlayerImpl(context) else TextureViewPlayerImpl(
                        context
                    )
                } catch (e: NoSuchMethodException) {
                    TextureViewPlayerImpl(context)
                }
            }

            else -> SurfaceViewPlayerImpl(context)
        }
        // The channel's player value (1..3) maps to a play type; anything else falls back to the setting
        val defaultPayer = when (live?.playConfig?.player) {
            // Example: playConfig.player = 2 gives PLAY_TYPE_IJK (1); with no channel value,
            // playerType 4 gives PLAY_TYPE_EXO (2) and playerType 1 gives PLAY_TYPE_ANDROID (0).
            1 -> 0
            2 -> 1
            3 -> 2
            else -> when (playerSetting?.playerType) {
                2, 3 -> 1
                4 -> 2
                else -> 0
            }
        }
        player.setPlayType(defaultPayer)

        // The result is always 1 or 2, so DECODE_TYPE_SYSTEM is never chosen here. Example: decode
        // null with playerType 3 gives software (2), and playerType 2 gives hardware (1).
        val defaultDecode = when (live?.playConfig?.decode) {
            1 -> 1
            2 -> 2
            else -> when (playerSetting?.playerType) {
                2, 1 -> 1
                3 -> 2
                else -> 1
            }
        }
        player.setDecodeType(defaultDecode)

        // These local helpers only build labels for the log line below; an unrecognised player or
        // value gets an "Unknown" label instead of failing.
        fun getRendererString(player: ViewPlayer): String {
            return when (player) {
                is SurfaceViewPlayerImpl -> "SurfaceView"
                is TextureViewPlayerImpl -> "TextureView"
                else -> "Unknown Renderer"
            }
        }

        fun getPlayTypeString(type: Int): String {
            return when (type) {
                ViewPlayer.PLAY_TYPE_ANDROID -> "Android MediaPlayer"
                ViewPlayer.PLAY_TYPE_IJK -> "IJK MediaPlayer"
                ViewPlayer.PLAY_TYPE_EXO -> "ExoPlayer"
                else -> "Unknown Player"
            }
        }

        fun getDecodeTypeString(type: Int): String {
            return when (type) {
                ViewPlayer.DECODE_TYPE_SYSTEM -> "Auto Decode"
                ViewPlayer.DECODE_TYPE_HARDWARE -> "Hardware Decode"
                ViewPlayer.DECODE_TYPE_SOFTWARE -> "Software Decode"
                else -> "Unknown Decode Type"
            }
        }

        val rendererString = getRendererString(player)
        val playTypeString = getPlayTypeString(defaultPayer)
        val decodeTypeString = getDecodeTypeString(defaultDecode)
        // The bracketed values are the channel's raw playConfig fields, printed as null when
        // absent, so the log shows both the resolved choice and the input it came from.
        val text = "Live view player >>> $rendererString[${live?.playConfig?.renderer}], $playTypeString[${live?.playConfig?.player}], $decodeTypeString[${live?.playConfig?.decode}]"
        BackdoorWindow.log(text)
        L.log(text)

        return player
    }

}
