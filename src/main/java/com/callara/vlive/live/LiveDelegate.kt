/*
 * Drives playback for one player view. play(channel) asks LiveFactory for a Live, builds a
 * ViewPlayer from the channel's player setting, prepares the Live and then applies the other
 * stored settings. Settings are read from and saved to SharedPreferences chosen by channel type,
 * and updateSetting applies a change before persisting it. A connectivity receiver and a
 * LiveControlManager listener are registered at construction and are removed only by release();
 * stop() only drops the Live. Most control calls forward to the current Live and do nothing when
 * there is none.
 */
package com.callara.vlive.live

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager

import com.callara.vlive.LiveControlManager
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.bean.XyzUrl
import com.callara.vlive.bean.entity.realm.PlayLogHelper
import com.callara.vlive.bean.settings.BaseSetting
import com.callara.vlive.bean.settings.PlayerSetting
import com.callara.vlive.bean.settings.RatioSetting
import com.callara.vlive.bean.settings.ScaleSetting
import com.callara.vlive.bean.settings.SettingsHelper
import com.callara.vlive.contract.ILivePlayer
import com.callara.vlive.live.player.PlayerFactory
import com.callara.vlive.live.player.ViewPlayer
import com.callara.vlive.live.player.impl.SurfaceViewPlayerImpl
import com.callara.vlive.live.player.impl.TextureViewPlayerImpl
import com.callara.vlive.presenter.PlayManager
import com.xyz.base.utils.L
import com.xyz.base.utils.NetworkUtils
import com.xyz.module.support.toast.Toasty

internal class LiveDelegate(private val mView: ILivePlayer.IView) {

    /**
     * Player type last applied; applySetting compares against it to decide whether a new
     * ViewPlayer is needed.
     */
    private var playerType: Int? = null

    private val listener = object : LiveControlManager.Listener {
        // Called for a change on any channel. Only a change on the current channel's tvNo rebuilds
        // playback through play with the saved extras, then starts it with replay, because play
        // only prepares.
        override fun onPlayStateChanged(playing: Boolean, channelNo: String, reason: String?) {
            currentChannel?.run {
                L.logAll(
                    playing, channelNo, reason
                            ?: "", LiveControlManager.isOutOfSchedule(this)
                )
            }
            if (currentChannel?.tvNo == channelNo) {
                play(currentChannel!!, *currentExtras)
                replay()
            }
        }
    }

    private val networkReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Keeps the screen on exactly while connected. On reconnect, playback is recovered
            // with type -1 and default arguments, but only when a Live exists and the view is full
            // screen.
            val connected = NetworkUtils.isConnected(context)
            mView.setKeepScreenOn(connected)
            if (connected && instance != null) {
                L.log("网络连接恢复")
                if (mView.isInFullScreen()) instance?.recoveryPlayback(-1)
            }
        }
    }

    /**
     * Current engine; null before the first play, after stop or release, or when LiveFactory
     * returned none.
     */
    private var instance: Live<in XyzChannel>? = null
    private var currentChannel: XyzChannel? = null
    /**
     * Extras from the last play call, passed again whenever the Live is re-prepared.
     */
    private var currentExtras: Array<out Any> = arrayOf()

    private var player: ViewPlayer? = null

    /**
     * Runs after the property initializers above, so listener and receiver already exist. With no
     * channel yet, playerSetting comes from the defaults for type -1.
     */
    init {
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        mView.playerContainer.context.registerReceiver(networkReceiver, filter)

        LiveControlManager.addListener(listener)

        playerType = playerSetting.playerType
    }

    private fun createPlayer(context: Context, setting: PlayerSetting): ViewPlayer {
        val player = PlayerFactory.create(context, setting, currentChannel)
        // 0: MediaPlayer, 1: IjkPlayer, 2: ExoPlayer
        val type = when (player.playType) {
            0 -> {
                "MediaPlayer"
            }
            1 -> {
                "IjkPlayer - MediaCodec(${player.videoHeight})"
            }
            2 -> {
                "ExoPlayer"
            }
            else -> {
                "unknown"
            }
        }

        val mode = when (player) {
            is SurfaceViewPlayerImpl -> {
                "SurfaceView"
            }
            is TextureViewPlayerImpl -> {
                "TextureView"
            }
            else -> {
                "unknown"
            }
        }

        PlayLogHelper.player(context, type)
        PlayLogHelper.renderer(context, mode)
        return player
    }

    /**
     * Returns true for types 0, 1 and 2, even when a type 2 setting changes nothing, and false for
     * any other type, which updateSetting then does not save.
     */
    private fun applySetting(setting: BaseSetting): Boolean {
        // setting types: 0 scale, 1 ratio, 2 player
        when (setting.type) {
            0 -> {
                setting as ScaleSetting
                val scaleMode = setting.scaleMode
                PlayLogHelper.scaleMode(mView.playerContainer.context, scaleMode)
                // The mode is logged to PlayLogHelper even when no player exists yet; only the
                // player call is skipped.
                player?.setLooping(scaleMode)
                L.log("Set player view scale >>> $scaleMode, $player")
            }
            1 -> {
                setting as RatioSetting
                val ratioMode = setting.ratioMode
                PlayLogHelper.ratioMode(mView.playerContainer.context, ratioMode)
                player?.setSpeed(setting.ratioMode)
                L.log("Set player view ratio >>> $ratioMode, $player")
            }
            2 -> {
                val oldPlayerType = playerType
                val playerType = (setting as PlayerSetting).playerType
                // Rebuilds only when the chosen player type differs from the last applied one. A
                // null last type always forces a rebuild.
                if (oldPlayerType == null || oldPlayerType != playerType) {
                    this.playerType = playerType

                    // Values read from the old ViewPlayer are passed to the new one before it
                    // replaces player.
                    val oldPlayer = player

                    setting as PlayerSetting
                    val newPlayer = createPlayer(mView.playerContainer.context, setting)
                    if (oldPlayer != null) {
                        newPlayer.setLooping(oldPlayer.videoWidth)
                        newPlayer.setSpeed(oldPlayer.decodeType)
                    }
                    newPlayer.setAspectRatio(currentChannel!!.type)

                    L.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
                    L.logFormat("start to play currentChannel: %s", currentChannel?.name ?: "")
                    L.log("Live: ${instance?.javaClass?.simpleName}")
                    L.logFormat("Live: %s", currentChannel?.getUrl() ?: "")
                    L.log("PlayerImpl: ${newPlayer.playType::class.java.simpleName}, mViewPlayer: ${newPlayer.playType}, decode: ${newPlayer.videoHeight}")
                    L.log("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<")

                    player = newPlayer
                    // The same Live is released, then prepared again on the new player with the
                    // saved extras and restarted.
                    instance?.release()

                    if (currentChannel != null) {
                        instance?.prepare(newPlayer, mView, currentChannel!!, *currentExtras)
                        instance?.play()
                    }

                    L.log("Set player >>> ${playerSetting.playerType}, $player")
                }
            }
            else -> return false
        }
        return true
    }

    /**
     * One preference file per channel type; a type 0 channel uses "live-play-setting". Null with
     * no channel or an unmapped type, so nothing is read or saved.
     */
    private val preferences: SharedPreferences?
        get() = channelPrefix?.run {
            mView.playerContainer.context.getSharedPreferences("$this-play-setting", Context.MODE_PRIVATE)
        }

    /**
     * Takes the first type 2 entry of the merged settings; first throws NoSuchElementException if
     * the merge has none.
     */
    private val playerSetting: PlayerSetting
        get() = getSettings().first { it.type == 2 } as PlayerSetting

    // channel types: 0 live, 1 vlive, 2 vlive playback, 3 live playback, 4 timeshift
    private val channelPrefix: String?
        get() = when {
            currentChannel?.type == 0 -> {
                "live"
            }
            currentChannel?.type == 1 -> {
                "vlive"
            }
            currentChannel?.type == 3 -> {
                "live_playback"
            }
            currentChannel?.type == 2 -> {
                "vlive_playback"
            }
            currentChannel?.type == 4 -> {
                "timeshift"
            }
            else -> {
                null
            }
        }

    /**
     * Writes stringifiedConfig under storeKey with an asynchronous apply; does nothing when
     * preferences is null.
     */
    private fun saveSetting(setting: BaseSetting) {
        L.logChange("Update config >>> ${channelPrefix}, ${setting.storeKey}=${setting.stringifiedConfig}")
        preferences?.edit()?.putString(setting.storeKey, setting.stringifiedConfig)?.apply()
    }

    fun seekTo(milliseconds: Long) {
        instance?.seekTo(milliseconds)
    }

    fun getUrl(): XyzUrl? {
        return instance?.url
    }

    /**
     * Entries the parser returns null for are dropped. The rest are merged with defaults for the
     * channel type, or for -1 with no channel, so the list can hold defaults without any stored
     * values.
     */
    fun getSettings(): List<BaseSetting> {
        val all = preferences?.all
        val parsedSettings = all?.map {
            SettingsHelper.parse(it.key, it.value, currentChannel?.type ?: -1)
        }?.filterNotNull()

        val settingList = parsedSettings ?: emptyList()
        return SettingsHelper.mergedWithDefaultPlaySetting(
            settingList,
            currentChannel?.type ?: -1
        )
    }

    fun isReady(): Boolean {
        return instance?.isReady ?: false
    }

    /**
     * Types 2, 3 and 4 count as playback, matching the playback and timeshift types listed above
     * channelPrefix.
     */
    fun isPlayback(): Boolean {
        return currentChannel?.type == 3
                || currentChannel?.type == 2
                || currentChannel?.type == 4
    }

    fun isPlaying(): Boolean {
        return instance?.isPlaying ?: false
    }

    fun pause() {
        instance?.pause()
    }

    fun replay() {
        instance?.play()
    }

    /**
     * Persists only what applySetting accepted, and returns that same result.
     */
    fun updateSetting(baseSetting: BaseSetting): Boolean {
        return applySetting(baseSetting).apply {
            if (this) saveSetting(baseSetting)
        }
    }

    /**
     * An exception from removing the listener or unregistering the receiver, as on a second
     * release, is swallowed. The Live is released in every case.
     */
    fun release() {
        try {
            LiveControlManager.removeListener(listener)
            mView.playerContainer.context.unregisterReceiver(networkReceiver)
        } catch (ignore: Exception) {
        } finally {
            instance?.release()
            instance = null
        }
    }

    fun resume() {
        instance?.play()
    }

    /**
     * Stops playback: the Live is released and nothing plays until the next play().
     */
    fun stop() {
        // Unlike release, the listener and receiver stay registered, so this delegate can play
        // again.
        instance?.release()
        instance = null
    }

    /**
     * A playback or a time-shifted channel goes back to its live channel and takes the key; on a live
     * channel BACK is left to the caller.
     */
    fun handleBackPress(): Boolean {
        // Programs of either type go to their owner, and timeshift goes to the same channel with
        // timeshift off. A null owner or any other type returns false. The tryPlay result is
        // subscribed to and not kept.
        val channel = currentChannel ?: return false
        val live = when (channel.type) {
            XyzChannel.TYPE_VLIVE_PROGRAM, XyzChannel.TYPE_EZ_PROGRAM -> (channel as XyzProgram).owner
            XyzChannel.TYPE_TIMESHIFT -> XyzChannel.setTimeshift(channel, false)
            else -> null
        } ?: return false
        PlayManager.tryPlay(live).subscribe()
        return true
    }

    fun refresh() {
        instance?.reload()
    }

    fun play(xyzChannel: XyzChannel, vararg ext: Any) {
        // Channel and extras are stored first because channelPrefix, preferences and playerSetting
        // all read currentChannel.
        currentChannel = xyzChannel
        currentExtras = ext

        instance?.release()
        instance = null

        // A null Live shows a toast and leaves instance null, so later control calls do nothing.
        val live: Live<XyzChannel>? = LiveFactory.create(mView.playerContainer.context, xyzChannel)
        if (live != null) {
            val channelPlayerSetting = playerSetting
            val newPlayer = createPlayer(mView.playerContainer.context, channelPlayerSetting)
            playerType = channelPlayerSetting.playerType
            newPlayer.setAspectRatio(xyzChannel.type)

            L.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
            L.logFormat("start to play currentChannel: %s", xyzChannel.name ?: "")
            L.logFormat("Live: %s", live.javaClass.simpleName)
            L.logFormat("Live: %s", xyzChannel.getUrl())
            L.log("PlayerImpl: ${newPlayer.playType::class.java.simpleName}, mViewPlayer: ${newPlayer.playType}, decode: ${newPlayer.videoHeight}")
            L.log("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<")

            player = newPlayer
            // The Live is only prepared here; starting it is left to replay, resume or the Live
            // itself.
            live.prepare(newPlayer, mView, xyzChannel, *ext)

            // Player settings are removed because the player was just built from one. Each
            // remaining setting is applied and saved again, and instance is set only afterwards.
            val iterator = getSettings().toMutableList()
            iterator.removeAll {
                it.type == 2
            }

            iterator.forEach {
                updateSetting(it)
            }
            instance = live
        } else {
            Toasty.make(mView.playerContainer.context, "Can not find a live to play channel: $xyzChannel").show()
        }
    }

    fun setMuted(mute: Boolean = false) {
        instance?.setMuted(mute)
    }
}
