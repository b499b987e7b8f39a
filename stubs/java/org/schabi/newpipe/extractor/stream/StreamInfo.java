/* Stand-in for the NewPipe extractor library (JitPack only, not on Maven Central): only the members
 * that com.xyz.module.y2extractor calls. There is no extraction engine here: StreamInfo.getInfo
 * always throws ExtractionException, so Y2Extractor goes on to its next extractor. */
package org.schabi.newpipe.extractor.stream;

import java.util.Collections;
import java.util.List;
import org.schabi.newpipe.extractor.exceptions.ExtractionException;
import org.schabi.newpipe.extractor.services.youtube.YoutubeService;

public class StreamInfo {
    private StreamInfo() {
    }

    public static StreamInfo getInfo(YoutubeService service, String url) throws ExtractionException {
        throw new ExtractionException("No NewPipe extractor in this build: " + url);
    }

    public List<VideoStream> getVideoStreams() {
        return Collections.emptyList();
    }

    public List<SubtitlesStream> getSubtitles() {
        return Collections.emptyList();
    }
}
