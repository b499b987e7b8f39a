/*
 * Holds playback-resume flags and a renderer key read from a JSON config, plus a settings map that
 * accumulates entries across calls. apply can run repeatedly, and each field's current value is
 * the default for its key. A later JSON that lacks a key therefore keeps the earlier value instead
 * of resetting it. The flags come from the nested "resume_play" object.
 */
package com.callara.vlive.config;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PlaySetting {
    private boolean resumeOnPreparingTimeout;
    private boolean resumeOnError;
    private boolean resumeOnPlayingStuck;
    private boolean resumeOnBufferingTimeout;
    private boolean resumeOnLowSpeed;
    private String renderer = "Auto";
    private Map<Object, Object> settings;
    public boolean isResumeOnBufferingTimeout() {
        return resumeOnBufferingTimeout;
    }

    public boolean isResumeOnError() {
        return resumeOnError;
    }

    public boolean isResumeOnLowSpeed() {
        return resumeOnLowSpeed;
    }

    public boolean isResumeOnPlayingStuck() {
        return resumeOnPlayingStuck;
    }

    public boolean isResumeOnPreparingTimeout() {
        return resumeOnPreparingTimeout;
    }

    /**
     * The renderer string is used as a key into the settings map, so this returns the mapped
     * value, not the renderer name itself, and null when nothing is mapped.
     */
    public String getRenderer() {
        return (String) settings.get(renderer);
    }

    PlaySetting(JSONObject json, Map<Object, Object> settings) {
        apply(json, settings);
    }

    public void apply(JSONObject json, Map<Object, Object> settings) {
        // The map is created only on the first apply; after that, putAll merges each new map into
        // it, and later entries overwrite equal keys.
        if (this.settings == null) {
            this.settings = new HashMap<>();
        }
        this.settings.putAll(settings);
        renderer = JsonHelper.getValue(json, renderer, "renderer");
        resumeOnPreparingTimeout = getResumeFlag(json, resumeOnPreparingTimeout, "onPreparingTimeout");
        resumeOnError = getResumeFlag(json, resumeOnError, "onError");
        resumeOnPlayingStuck = getResumeFlag(json, resumeOnPlayingStuck, "onPlayingStuck");
        resumeOnBufferingTimeout = getResumeFlag(json, resumeOnBufferingTimeout, "onBufferingTimeout");
        resumeOnLowSpeed = getResumeFlag(json, resumeOnLowSpeed, "onLowSpeed");
    }

    private static boolean getResumeFlag(JSONObject json, boolean def, String key) {
        try {
            // A key holding a non-boolean, e.g. "onError": "yes", passes the unchecked cast in
            // getValue but throws ClassCastException when unboxed here, so the previous value is
            // kept.
            return JsonHelper.getValue(json, def, "resume_play", key);
        } catch (ClassCastException e) {
            return def;
        }
    }
}
