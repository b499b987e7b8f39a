/*
 * Base for extractor results whose subclasses supply raw lists; videos re-reads them and sorts by
 * descending Resolution rank on every access, so UNKNOWN, with rank 0, comes last.
 */
package com.xyz.module.y2extractor

internal abstract class AbstractExtractResult : ExtractResult {
    final override val videos: List<ExtractResult.Video>
        get() = readVideos().sortedByDescending { it.getResolution().resolution }

    abstract fun readVideos(): List<ExtractResult.Video>

    val subtitles: List<ExtractResult.Subtitle>
        get() = readSubtitles()

    abstract fun readSubtitles(): List<ExtractResult.Subtitle>

    override fun toString(): String {
        return "Videos(${videos.joinToString { it.getResolution().name }})" +
                ", Subtitles(${subtitles.joinToString { it.getFormat().name }})"
    }
}
