/* Stand-in for the NewPipe extractor library (JitPack only, not on Maven Central): only the members
 * that com.xyz.module.y2extractor calls. There is no extraction engine here: StreamInfo.getInfo
 * always throws ExtractionException, so Y2Extractor goes on to its next extractor. */
package org.schabi.newpipe.extractor.stream;

public class VideoStream {
    private final String url;
    private final String resolution;

    public VideoStream(String url, String resolution) {
        this.url = url;
        this.resolution = resolution;
    }

    public String getUrl() {
        return url;
    }

    public String getResolution() {
        return resolution;
    }
}
