/*
 * Base player that keeps track data between prepares: a lazily built track list and a per-type map
 * of added tracks. prepareAsync empties both before calling onPrepare, so the next trackInfo read
 * calls buildTrackInfos again.
 */
package com.xyz.module.play.core

import android.util.SparseArray

abstract class AbstractPlayerImpl : Player {

    private val trackInfos = mutableListOf<TrackInfo>()

    /**
     * Keyed by trackType, so a later track of the same type replaces the earlier one.
     */
    private val trackInfoByType = SparseArray<TrackInfo>()

    /**
     * Builds the track list; the result is cached until the next [prepareAsync].
     */
    abstract fun buildTrackInfos(): Array<TrackInfo>

    @InvocationMate.With
    abstract override fun setOnPreparedListener(listener: Player.OnPreparedListener?)

    @InvocationMate.With
    abstract override fun setOnCompletionListener(listener: Player.OnCompletionListener?)

    @InvocationMate.With
    abstract override fun setOnErrorListener(listener: Player.OnErrorListener?)

    abstract override fun setOnSeekCompleteListener(listener: Player.OnSeekCompleteListener?)

    abstract override fun setOnVideoSizeChangedListener(listener: Player.OnVideoSizeChangedListener?)

    abstract override fun setOnInfoListener(listener: Player.OnInfoListener?)

    abstract override fun setOnTimedTextListener(listener: Player.OnTimedTextListener?)

    abstract override fun setOnBufferingUpdateListener(listener: Player.OnBufferingUpdateListener?)

    abstract fun onTrackInfoAdded(trackInfo: TrackInfo)

    abstract fun onPrepare()

    /**
     * Final, so the subclass hook always runs before the track is stored.
     */
    final override fun addTrackInfo(trackInfo: TrackInfo) {
        onTrackInfoAdded(trackInfo)
        trackInfoByType.put(trackInfo.trackType, trackInfo)
    }

    final override fun prepareAsync() {
        // Clearing happens before onPrepare, so tracks added during onPrepare stay for the new
        // session.
        trackInfos.clear()
        trackInfoByType.clear()
        onPrepare()
    }

    /**
     * An empty result from buildTrackInfos leaves the cache empty, so the list is rebuilt on every
     * read until one build returns tracks.
     */
    final override val trackInfo: Array<TrackInfo>
        get() = if (trackInfos.isEmpty()) {
            buildTrackInfos().also { trackInfos.addAll(it) }
        } else {
            trackInfos.toTypedArray()
        }

}
