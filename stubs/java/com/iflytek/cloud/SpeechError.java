/*
 * Stand-in for the iFlyTek MSC speech SDK (com.iflytek.cloud), which no registry serves.
 * Only the members the app calls; see SpeechRecognizer for what it does.
 */
package com.iflytek.cloud;

public class SpeechError extends Exception {
    private final int errorCode;

    public SpeechError(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return getMessage();
    }
}
