/* Stand-in for the NewPipe extractor library (JitPack only, not on Maven Central): only the members
 * that com.xyz.module.y2extractor calls. There is no extraction engine here: StreamInfo.getInfo
 * always throws ExtractionException, so Y2Extractor goes on to its next extractor. */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public class SubtitlesStream {
    private final MediaFormat format;

    public SubtitlesStream(MediaFormat format) {
        this.format = format;
    }

    public MediaFormat getFormat() {
        return format;
    }
}
