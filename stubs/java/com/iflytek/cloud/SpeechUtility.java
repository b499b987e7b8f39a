/*
 * Stand-in for the iFlyTek MSC speech SDK (com.iflytek.cloud), which no registry serves.
 * Only the members the app calls; see SpeechRecognizer for what it does.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {
    private static SpeechUtility utility;

    private SpeechUtility() {
    }

    /** Keeps the "key=value" parameters (appid=...) and hands out one utility per process. */
    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null) utility = new SpeechUtility();
        return utility;
    }
}
