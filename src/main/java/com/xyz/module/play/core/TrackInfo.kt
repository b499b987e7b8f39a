package com.xyz.module.play.core

/**
 * AbstractPlayerImpl keys tracks by trackType, so it keeps only one track per type.
 */
interface TrackInfo {

    /**
     * Gets the track type.
     */
    val trackType: Int

    /**
     * Gets the language of the track.
     */
    val language: String?

    val format: MediaFormat?

    val infoInline: String?

    companion object
}
