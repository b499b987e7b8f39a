package com.xyz.library.player.exo

import com.google.android.exoplayer2.Format
import com.xyz.module.play.core.MediaFormat
import com.xyz.module.play.core.TrackInfo

class ExoPlayerTrackInfo(val rendererType: Int, private val exoFormat: Format) :
    TrackInfo {
    // Maps the ExoPlayer renderer type to the TrackInfo track type
    override val trackType: Int
        // Renderer types 1 and 2 swap, 3 becomes 4 and 4 becomes 5; every other type, including
        // unknown ones, gives 0.
        get() = when (rendererType) {
            1 -> 2
            2 -> 1
            3 -> 4
            4 -> 5
            else -> 0
        }

    /**
     * Built on first use, then the same instance is returned by every read of format.
     */
    private val mediaFormat: MediaFormat by lazy { ExoPlayerMediaFormat(getExoFormat()) }

    override val format get() = mediaFormat

    override val language get() = getExoFormat().language

    override val infoInline get() = getExoFormat().toString()

    override fun toString(): String {
        return infoInline
    }

    fun getExoFormat(): Format {
        return exoFormat
    }
}
