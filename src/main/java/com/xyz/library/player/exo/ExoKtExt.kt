/*
 * Extension helpers that go from an ExoPlayer to its DefaultTrackSelector's current mapped track
 * info, and from there to a renderer index or its track groups for a track type. Player-level
 * lookups give null or -1 when the selector is another type or no mapping exists yet. Lookups on
 * the mapping itself fall back to -1 or TrackGroupArray.EMPTY when no renderer has the type. Two
 * converters copy array contents into Kotlin lists in index order.
 */
package com.xyz.library.player.exo

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.source.TrackGroup
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.MappingTrackSelector

object ExoKtExt {
    fun ExoPlayer.getDefaultTrackSelector(): DefaultTrackSelector? {
        // The as? cast yields null for any other selector type, and that null carries through
        // every player-level helper below.
        return trackSelector as? DefaultTrackSelector
    }

    fun ExoPlayer.getCurrentMappedTrackInfo(): MappingTrackSelector.MappedTrackInfo? {
        return getDefaultTrackSelector()?.let { it.currentMappedTrackInfo }
    }

    val MappingTrackSelector.MappedTrackInfo.rendererIndices: List<Int>
        get() = (0 until rendererCount).toList()

    // First renderer whose type matches, or -1 if there is none
    fun MappingTrackSelector.MappedTrackInfo.getRendererIndex(trackType: Int): Int {
        (0 until rendererCount).forEach {
            if (getRendererType(it) == trackType) {
                return it
            }
        }
        return -1
    }

    fun MappingTrackSelector.MappedTrackInfo.getRendererTrackGroups(trackType: Int): TrackGroupArray {
        val rendererIndex = getRendererIndex(trackType)
        // The -1 result is turned into an empty array, so getTrackGroups is only called with an
        // index that was actually found.
        return if (rendererIndex == -1) TrackGroupArray.EMPTY else getTrackGroups(rendererIndex)
    }

    fun ExoPlayer.getRendererTrackGroups(trackType: Int): TrackGroupArray? {
        return getCurrentMappedTrackInfo()?.getRendererTrackGroups(trackType)
    }

    fun ExoPlayer.getRendererIndex(trackType: Int): Int {
        // A missing mapping and a missing renderer both come back as -1, so callers cannot tell
        // the two apart.
        return getCurrentMappedTrackInfo()?.getRendererIndex(trackType) ?: -1
    }

    fun TrackGroupArray.toTrackGroupList(): List<TrackGroup> {
        val list = arrayListOf<TrackGroup>()
        for (index in 0 until length) {
            list.add(get(index))
        }
        return list
    }

    fun TrackGroup.toFormatList(): List<Format> {
        val list = arrayListOf<Format>()
        for (index in 0 until length) {
            list.add(getFormat(index))
        }
        return list
    }

}
