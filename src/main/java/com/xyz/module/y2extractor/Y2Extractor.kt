package com.xyz.module.y2extractor

import com.xyz.base.utils.L

/**
 * Turns a YouTube watch URL into stream URLs: NewPipe first, then FindYoutube.
 */
object Y2Extractor {
    private val extractors: List<Extractor> by lazy { listOf(NewPipeExtractor(), FindYoutubeExtractor()) }

    /**
     * The first result that has a video, or null when no extractor finds one.
     */
    fun extract(url: String): ExtractResult? {
        for (extractor in extractors) {
            val result = extractor.extract(url)
            if (!result?.videos.isNullOrEmpty()) {
                L.debug("${extractor.getName()} extracted $url: $result")
                return result
            }
        }
        return null
    }
}
