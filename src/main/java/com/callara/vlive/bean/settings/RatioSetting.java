/*
 * Aspect-ratio setting stored under "ratio_mode" as the decimal form of a RATIO_ constant. The
 * constructor's int picks which SettingConfig ratio field supplies the default, and getRatioMode
 * falls back through the stored value, then the default, then RATIO_ORIGINAL.
 */
package com.callara.vlive.bean.settings;

import com.callara.vlive.config.LocalConfigManager;
import com.callara.vlive.config.SettingConfig;

public class RatioSetting extends BaseSetting {
    public static final int RATIO_16x9 = 2;
    public static final int RATIO_21x9 = 3;
    public static final int RATIO_4x3 = 1;
    public static final int RATIO_ORIGINAL = 0;
    public static final String STORE_KEY = "ratio_mode";
    /**
     * 0, 1, 2 and 3 or 4 each pick one SettingConfig ratio getter; other values use
     * getDefaultRatio.
     */
    private final int mType;

    /**
     * Has no members; used to tag ints that hold a RATIO_ constant.
     */
    public @interface RATIO_MODE {
    }

    /**
     * Category code CONFIG_RATIO, independent of mType.
     */
    public int getType() {
        return 1;
    }

    public RatioSetting(String str, int i) {
        super(str);
        this.mType = i;
    }

    public String getStoreKey() {
        return "ratio_mode";
    }

    public String defaultStringifiedConfig() {
        SettingConfig settingConfig = LocalConfigManager.getSettingConfig();
        if (settingConfig == null) {
            // Returning "" here, unlike the player and scale settings, lets getStringifiedConfig
            // resolve to "" and re-query the default on each read.
            return "";
        }
        if (this.mType == 0) {
            return String.valueOf(settingConfig.getEzliveRatio());
        }
        if (this.mType == 1) {
            return String.valueOf(settingConfig.getVliveRatio());
        }
        if (this.mType == 2) {
            return String.valueOf(settingConfig.getVlivePlaybackRatio());
        }
        if (this.mType == 3 || this.mType == 4) {
            return String.valueOf(settingConfig.getEzlivePlaybackRatio());
        }
        return String.valueOf(settingConfig.getDefaultRatio());
    }

    @RatioSetting.RATIO_MODE
    public int getRatioMode() {
        try {
            // Example: stored "x" with no config loaded fails to parse, the default "" fails too,
            // and the result is RATIO_ORIGINAL (0).
            return Integer.parseInt(getStringifiedConfig());
        } catch (NumberFormatException unused) {
            try {
                return Integer.parseInt(defaultStringifiedConfig());
            } catch (NumberFormatException unusedDefault) {
                return RATIO_ORIGINAL;
            }
        }
    }

    public void setRatioMode(@RatioSetting.RATIO_MODE int i) {
        setStringifiedConfig(String.valueOf(i));
    }
}
