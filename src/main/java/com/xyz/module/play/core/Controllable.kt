/*
 * Playback controls and state queries: volume, seeking, looping, surfaces, tracks, position,
 * duration and video size, with positions held as Long.
 */
package com.xyz.module.play.core

import android.content.Context
import android.view.Surface
import android.view.SurfaceHolder

interface Controllable {

    fun setVolume(v1: Float, v2: Float)

    fun setWakeMode(context: Context?, mode: Int)

    fun seekTo(position: Long)

    fun setLooping(isLoop: Boolean)

    fun addTrackInfo(trackInfo: TrackInfo)

    fun setSurface(surface: Surface?)

    fun setDisplay(sh: SurfaceHolder?)

    fun setAudioStreamType(streamtype: Int)

    fun setScreenOnWhilePlaying(screenOn: Boolean)

    val isPlaying: Boolean

    val isLooping: Boolean

    /**
     * AbstractPlayerImpl serves this from a cache that its prepareAsync clears.
     */
    val trackInfo: Array<TrackInfo>

    val audioSessionId: Int

    val currentPosition: Long

    val duration: Long

    val videoWidth: Int

    val videoHeight: Int
}
