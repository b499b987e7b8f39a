/* Stand-in for the NewPipe extractor library (JitPack only, not on Maven Central): only the members
 * that com.xyz.module.y2extractor calls. There is no extraction engine here: StreamInfo.getInfo
 * always throws ExtractionException, so Y2Extractor goes on to its next extractor. */
package org.schabi.newpipe.extractor.exceptions;

public class ExtractionException extends Exception {
    public ExtractionException(String message) {
        super(message);
    }
}
