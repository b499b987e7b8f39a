/*
 * Stand-in for the iFlyTek MSC speech SDK (com.iflytek.cloud), which no registry serves.
 * Only the members the app calls; see SpeechRecognizer for what it does.
 */
package com.iflytek.cloud;

/** One recognition result as the SDK hands it over: a JSON string in the SDK's "ws/cw/w" form. */
public class RecognizerResult {
    private final String json;

    public RecognizerResult(String json) {
        this.json = json;
    }

    public String getResultString() {
        return json;
    }

    @Override
    public String toString() {
        return json;
    }
}
