/* Stand-in for the NewPipe extractor library (JitPack only, not on Maven Central): only the members
 * that com.xyz.module.y2extractor calls. There is no extraction engine here: StreamInfo.getInfo
 * always throws ExtractionException, so Y2Extractor goes on to its next extractor. */
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4, v3GPP, WEBM, M4A, WEBMA, MP3, OPUS, OGG, WEBMA_OPUS, VTT, TTML, TRANSCRIPT1, TRANSCRIPT2, TRANSCRIPT3, SRT
}
