/*
 * Extends ijk's AndroidMediaPlayer with per-type track selection: selectedTracks maps a track type
 * to the last index that was selected successfully. Repeat selections are therefore skipped, and
 * lookups answer from this cache first. prepareAsync clears the cache for the new source, track
 * queries swallow platform exceptions, and every seek also notifies AlbumPlayerHelper.
 */
package com.callara.vlive.live.player

import android.os.Build
import android.util.SparseIntArray
import tv.danmaku.ijk.media.player.AndroidMediaPlayer
import tv.danmaku.ijk.media.player.misc.ITrackInfo

class XyzAndroidMediaPlayer : AndroidMediaPlayer(), IXyzMediaPlayer {

    private val selectedTracks = SparseIntArray()

    override fun selectTrack(trackIndex: Int) {
        val trackInfo = trackInfo.getOrNull(trackIndex) ?: return
        // Example: if audio already maps to index 2, selectTrack(2) returns without calling the
        // platform player.
        if (selectedTracks.get(trackInfo.trackType, -1) == trackIndex) {
            return
        }
        try {
            internalMediaPlayer.selectTrack(trackIndex)
            // The cache is updated only after the platform call succeeds, so a failed selection
            // keeps the old entry.
            selectedTracks.put(trackInfo.trackType, trackIndex)
        } catch (e: Exception) {
        }
    }

    override fun findTrackIndex(trackType: Int): Int {
        return selectedTracks.get(
            trackType, if (Build.VERSION.SDK_INT >= 21) try {
                internalMediaPlayer.getSelectedTrack(trackType)
            } catch (e: Exception) {
                -1
            } else -1
        )
    }

    override fun getTrackInfo(): Array<ITrackInfo> {
        return try {
            super.getTrackInfo()
        } catch (e: Throwable) {
            // An empty array makes selectTrack's getOrNull return null, so selection then does
            // nothing.
            emptyArray()
        }
    }

    override fun prepareAsync() {
        super.prepareAsync()
        selectedTracks.clear()
    }

    override fun seekTo(msec: Long) {
        super.seekTo(msec)
        AlbumPlayerHelper.onSeek()
    }
}
