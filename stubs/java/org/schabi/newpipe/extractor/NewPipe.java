/* Stand-in for the NewPipe extractor library (JitPack only, not on Maven Central): only the members
 * that com.xyz.module.y2extractor calls. There is no extraction engine here: StreamInfo.getInfo
 * always throws ExtractionException, so Y2Extractor goes on to its next extractor. */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    private static Downloader downloader;
    private static Localization localization;

    private NewPipe() {
    }

    public static void init(Downloader d, Localization l) {
        downloader = d;
        localization = l;
    }

    public static Downloader getDownloader() {
        return downloader;
    }
}
