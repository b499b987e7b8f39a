/*
 * Contract for a per-channel-type playback engine. prepare binds it to a ViewPlayer, view and
 * channel, and the other calls act on that binding until release.
 */
package com.callara.vlive.live

import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzUrl
import com.callara.vlive.contract.ILivePlayer
import com.callara.vlive.live.player.ViewPlayer

/**
 * 直播播放器
 */
interface Live<T : XyzChannel> {
    fun play(autoPlay: Boolean = false)
    fun pause()
    fun release()
    fun setMuted(muted: Boolean)
    fun reload()
    fun recoveryPlayback(typeRetry: Int, spits: Int = -1, args: Array<Any> = arrayOf())
    val isReady: Boolean
    val isPlaying: Boolean
    val url: XyzUrl?
    fun seekTo(milliseconds: Long)
    fun prepare(player: ViewPlayer, view: ILivePlayer.IView, channel: T, vararg extras: Any)
}
