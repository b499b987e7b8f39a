/* Stand-in for the NewPipe extractor library (JitPack only, not on Maven Central): only the members
 * that com.xyz.module.y2extractor calls. There is no extraction engine here: StreamInfo.getInfo
 * always throws ExtractionException, so Y2Extractor goes on to its next extractor. */
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public class Request {
    private final String httpMethod;
    private final String url;
    private final Map<String, List<String>> headers;
    private final byte[] dataToSend;

    public Request(String httpMethod, String url, Map<String, List<String>> headers, byte[] dataToSend) {
        this.httpMethod = httpMethod;
        this.url = url;
        this.headers = headers;
        this.dataToSend = dataToSend;
    }

    public String httpMethod() {
        return httpMethod;
    }

    public String url() {
        return url;
    }

    public Map<String, List<String>> headers() {
        return headers;
    }

    public byte[] dataToSend() {
        return dataToSend;
    }
}
