/*
 * Extracts a YouTube link through the NewPipe library. parseLink fetches StreamInfo and wraps it
 * in a result that maps NewPipe video streams and subtitle streams onto the shared Resolution and
 * SubtitleFormat enums. The library is initialized once in the companion's initializer, which runs
 * when the class is first loaded, before any instance can call parseLink.
 */
package com.xyz.module.y2extractor

import org.schabi.newpipe.extractor.MediaFormat
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.localization.Localization
import org.schabi.newpipe.extractor.services.youtube.YoutubeService
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.SubtitlesStream
import org.schabi.newpipe.extractor.stream.VideoStream
import java.io.IOException
import java.util.Locale

class NewPipeExtractor : Extractor() {
    override fun getName(): String = "NewPipeExtractor"

    @Throws(IOException::class, ExtractionException::class)
    override fun parseLink(youtubeLink: String): ExtractResult? {
        // Network and parse failures propagate as IOException or ExtractionException for extract
        // to catch.
        return StreamInfo.getInfo(YoutubeService(0), youtubeLink).let { NewPipeExtractResult(streamInfo = it) }
    }

    private class NewPipeExtractResult(
        private val streamInfo: StreamInfo,
    ) : AbstractExtractResult() {
        /**
         * Each call rebuilds the wrappers from the stored StreamInfo; no list is cached.
         */
        override fun readVideos(): MutableList<ExtractResult.Video> {
            return streamInfo.videoStreams.map { NewPipeVideo(videoStream = it) }.toMutableList()
        }

        override fun readSubtitles(): MutableList<ExtractResult.Subtitle> {
            return this.streamInfo.subtitles.map { NewPipeSubtitle(subtitlesStream = it) }.toMutableList()
        }

        private class NewPipeSubtitle(
            private val subtitlesStream: SubtitlesStream,
        ) : ExtractResult.Subtitle {
            override fun getFormat(): ExtractResult.Subtitle.SubtitleFormat {
                // Audio and video container formats are not subtitles and map to UNKNOWN, as does
                // any format not listed.
                return when (this.subtitlesStream.format) {
                    MediaFormat.MPEG_4,
                    MediaFormat.v3GPP,
                    MediaFormat.WEBM,
                    MediaFormat.M4A,
                    MediaFormat.WEBMA,
                    MediaFormat.MP3,
                    MediaFormat.OPUS,
                    MediaFormat.OGG,
                    MediaFormat.WEBMA_OPUS,
                        -> ExtractResult.Subtitle.SubtitleFormat.UNKNOWN

                    MediaFormat.VTT -> ExtractResult.Subtitle.SubtitleFormat.VTT
                    MediaFormat.TTML -> ExtractResult.Subtitle.SubtitleFormat.TTML
                    MediaFormat.TRANSCRIPT1 -> ExtractResult.Subtitle.SubtitleFormat.TRANSCRIPT1
                    MediaFormat.TRANSCRIPT2 -> ExtractResult.Subtitle.SubtitleFormat.TRANSCRIPT2
                    MediaFormat.TRANSCRIPT3 -> ExtractResult.Subtitle.SubtitleFormat.TRANSCRIPT3
                    MediaFormat.SRT -> ExtractResult.Subtitle.SubtitleFormat.SRT
                    else -> ExtractResult.Subtitle.SubtitleFormat.UNKNOWN
                }
            }
        }

        private class NewPipeVideo(
            private val videoStream: VideoStream,
        ) : ExtractResult.Video {
            override fun getUrl(): String = this.videoStream.url

            override fun getResolution(): ExtractResult.Video.Resolution {
                // Only the exact labels listed match; a label such as 720p60 or 1440p maps to
                // UNKNOWN and sorts last.
                return when (this.videoStream.resolution) {
                    "144p" -> ExtractResult.Video.Resolution._144P
                    "360p" -> ExtractResult.Video.Resolution._360P
                    "480p" -> ExtractResult.Video.Resolution._480P
                    "720p" -> ExtractResult.Video.Resolution._720P
                    "1080p" -> ExtractResult.Video.Resolution._1080P
                    else -> ExtractResult.Video.Resolution.UNKNOWN
                }
            }
        }
    }

    companion object {
        /**
         * Runs once per process and registers the downloader and a localization built from the
         * default locale with NewPipe globally.
         */
        init {
            NewPipe.init(HttpDownloader(), Localization.fromLocale(Locale.getDefault()))
        }
    }
}
