/*
 * Shared result model: an extractor returns videos, each with a URL and a coarse Resolution, and
 * subtitles typed by format.
 */
package com.xyz.module.y2extractor

interface ExtractResult {
    interface Subtitle {
        fun getFormat(): SubtitleFormat

        enum class SubtitleFormat {
            VTT, TTML, TRANSCRIPT1, TRANSCRIPT2, TRANSCRIPT3, SRT,
            UNKNOWN
        }
    }

    interface Video {
        fun getUrl(): String

        fun getResolution(): Resolution

        /**
         * resolution is an ordering rank, not a pixel height.
         */
        enum class Resolution(val resolution: Int) {
            _144P(1),
            _360P(2),
            _480P(3),
            _720P(4),
            _1080P(5),
            UNKNOWN(0),
        }
    }

    val videos: List<ExtractResult.Video>
}
