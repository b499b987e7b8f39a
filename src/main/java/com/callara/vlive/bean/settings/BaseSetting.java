/*
 * Base for a setting kept as a string under a store key and a type code. The constructor value is
 * held both as the original and as the current value; when either is empty it is lazily replaced
 * by the subclass default. reset copies the original back into the current value.
 */
package com.callara.vlive.bean.settings;

import android.text.TextUtils;

public abstract class BaseSetting {
    public static final int CONFIG_SCALE = 0;
    public static final int CONFIG_RATIO = 1;
    public static final int CONFIG_PLAYER = 2;
    public static final int CONFIG_INFO = 3;
    public static final int CONFIG_FEEDBACK = 4;
    public static final int CONFIG_RUNTIME_STATE = 5;
    /**
     * Replaced by the default only while empty; once filled, later changes to the default source
     * are not seen.
     */
    private String mOriginalStringifiedConfig;
    private String mStringifiedConfig;

    public abstract String defaultStringifiedConfig();

    public abstract String getStoreKey();

    public abstract int getType();

    public BaseSetting(String str) {
        this.mOriginalStringifiedConfig = str;
        this.mStringifiedConfig = str;
    }

    private String getOriginalStringifiedConfig() {
        // A null or empty original calls defaultStringifiedConfig; if that also returns "", it is
        // called again on every access.
        if (TextUtils.isEmpty(this.mOriginalStringifiedConfig)) {
            this.mOriginalStringifiedConfig = defaultStringifiedConfig();
        }
        return this.mOriginalStringifiedConfig;
    }

    public String getStringifiedConfig() {
        // Example: built with null and a default of "1", the first call stores and returns "1" in
        // both fields.
        if (TextUtils.isEmpty(this.mStringifiedConfig)) {
            this.mStringifiedConfig = getOriginalStringifiedConfig();
        }
        return this.mStringifiedConfig;
    }

    /**
     * Setting null or "" makes the next read fall back to the original value.
     */
    public void setStringifiedConfig(String str) {
        this.mStringifiedConfig = str;
    }

    public void reset() {
        this.mStringifiedConfig = getOriginalStringifiedConfig();
    }

    public boolean equals(Object obj) {
        // Compares type, store key and the resolved current string, so calling it can fill the
        // lazy fields as a side effect.
        return (obj instanceof BaseSetting) && ((BaseSetting) obj).getType() == getType() && ((BaseSetting) obj).getStoreKey().equals(getStoreKey()) && ((BaseSetting) obj).getStringifiedConfig().equals(getStringifiedConfig());
    }
}
