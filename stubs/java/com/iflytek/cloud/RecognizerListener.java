/*
 * Stand-in for the iFlyTek MSC speech SDK (com.iflytek.cloud), which no registry serves.
 * Only the members the app calls; see SpeechRecognizer for what it does.
 */
package com.iflytek.cloud;

import android.os.Bundle;

public interface RecognizerListener {
    void onVolumeChanged(int volume, byte[] data);

    void onBeginOfSpeech();

    void onEndOfSpeech();

    void onResult(RecognizerResult result, boolean isLast);

    void onError(SpeechError error);

    void onEvent(int eventType, int arg1, int arg2, Bundle obj);
}
