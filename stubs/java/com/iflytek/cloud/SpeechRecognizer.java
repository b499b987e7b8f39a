/*
 * Stand-in for the iFlyTek MSC speech SDK (com.iflytek.cloud), which no registry serves.
 * Only the members the app calls; see SpeechRecognizer for what it does.
 */
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays one recognition session per startListening on the main thread: begin of speech, end of
 * speech, then either one last result holding the text of the system property
 * "iflytek.recognizer.text" (the cloud's answer on a real device), or, with no such text, the
 * SDK's "no match" error 10118.
 */
public class SpeechRecognizer {
    public static final String TEXT_PROPERTY = "iflytek.recognizer.text";
    public static final int ERROR_NO_MATCH = 10118;

    private final Map<String, String> params = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean listening;

    private SpeechRecognizer() {
    }

    public static SpeechRecognizer createRecognizer(Context context, InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        if (listener != null) recognizer.handler.post(() -> listener.onInit(0));
        return recognizer;
    }

    /** A null key or PARAMS with a null value clears every parameter, as in the SDK. */
    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) params.clear();
        else params.put(key, value);
        return true;
    }

    public String getParameter(String key) {
        return params.get(key);
    }

    public boolean isListening() {
        return listening;
    }

    public int startListening(RecognizerListener listener) {
        listening = true;
        handler.post(() -> {
            if (!listening || listener == null) return;
            listener.onBeginOfSpeech();
            listener.onEndOfSpeech();
            listening = false;
            String text = System.getProperty(TEXT_PROPERTY);
            if (text == null || text.isEmpty()) {
                listener.onError(new SpeechError(ERROR_NO_MATCH, "no match"));
            } else {
                listener.onResult(new RecognizerResult(toJson(text)), true);
            }
        });
        return 0;
    }

    public void stopListening() {
        listening = false;
    }

    public void cancel() {
        listening = false;
        handler.removeCallbacksAndMessages(null);
    }

    private static String toJson(String text) {
        try {
            JSONObject word = new JSONObject().put("cw", new JSONArray().put(new JSONObject().put("w", text)));
            return new JSONObject().put("sn", 1).put("ls", true).put("ws", new JSONArray().put(word)).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
