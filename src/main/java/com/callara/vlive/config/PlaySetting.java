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
    /**
     * This name is used as a key into settings; getRenderer never returns it directly.
     */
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
     * Looks the renderer name up in the merged settings map. A name with no entry gives null.
     */
    public String getRenderer() {
        return (String) settings.get(renderer);
    }

    PlaySetting(JSONObject json, Map<Object, Object> settings) {
        apply(json, settings);
    }

    public void apply(JSONObject json, Map<Object, Object> settings) {
        if (this.settings == null) {
            this.settings = new HashMap<>();
        }
        // Entries build up across apply calls. Keys get overwritten but are never removed.
        this.settings.putAll(settings);
        // Each field keeps its current value when its key is absent, so a later apply changes only
        // the keys its JSON contains.
        renderer = JsonHelper.getValue(json, renderer, "renderer");
        resumeOnPreparingTimeout = JsonHelper.getValue(json, resumeOnPreparingTimeout, "resume_play", "onPreparingTimeout");
        resumeOnError = JsonHelper.getValue(json, resumeOnError, "resume_play", "onError");
        resumeOnPlayingStuck = JsonHelper.getValue(json, resumeOnPlayingStuck, "resume_play", "onPlayingStuck");
        resumeOnBufferingTimeout = JsonHelper.getValue(json, resumeOnBufferingTimeout, "resume_play", "onBufferingTimeout");
        resumeOnLowSpeed = JsonHelper.getValue(json, resumeOnLowSpeed, "resume_play", "onLowSpeed");
    }
}
