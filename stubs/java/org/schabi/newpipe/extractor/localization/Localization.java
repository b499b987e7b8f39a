/* Stand-in for the NewPipe extractor library (JitPack only, not on Maven Central): only the members
 * that com.xyz.module.y2extractor calls. There is no extraction engine here: StreamInfo.getInfo
 * always throws ExtractionException, so Y2Extractor goes on to its next extractor. */
package org.schabi.newpipe.extractor.localization;

import java.util.Locale;

public final class Localization {
    private final Locale locale;

    private Localization(Locale locale) {
        this.locale = locale;
    }

    public static Localization fromLocale(Locale locale) {
        return new Localization(locale);
    }
}
