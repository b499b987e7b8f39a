/*
 * Scale-mode setting stored under "scale_mode" as the decimal form of a SCALE_ constant. The
 * constructor's int picks which SettingConfig scale field supplies the default, and a stored value
 * that does not parse falls back to that default.
 */
package com.callara.vlive.bean.settings;

import com.callara.vlive.config.LocalConfigManager;
import com.callara.vlive.config.SettingConfig;

public class ScaleSetting extends BaseSetting {
    public static final int SCALE_FILL = 3;
    public static final int SCALE_FIX = 1;
    public static final int SCALE_ORIGINAL = 0;
    public static final int SCALE_STRETCH = 2;
    public static final String STORE_KEY = "scale_mode";
    /**
     * 0, 1, 2 and 3 or 4 each pick one SettingConfig scale getter; other values keep
     * getDefaultScale.
     */
    private final int mType;

    public @interface SCALE_MODE {
    }

    /**
     * Category code CONFIG_SCALE, independent of mType.
     */
    public int getType() {
        return 0;
    }

    public ScaleSetting(String str, int i) {
        super(str);
        this.mType = i;
    }

    public String getStoreKey() {
        return "scale_mode";
    }

    public String defaultStringifiedConfig() {
        SettingConfig settingConfig = LocalConfigManager.getSettingConfig();
        if (settingConfig == null) {
            // Without a loaded config the default is "1", which is SCALE_FIX.
            return String.valueOf(1);
        }
        int defaultScale = settingConfig.getDefaultScale();
        if (this.mType == 0) {
            defaultScale = settingConfig.getEzliveScale();
        } else if (this.mType == 1) {
            defaultScale = settingConfig.getVliveScale();
        } else if (this.mType == 2) {
            defaultScale = settingConfig.getVlivePlaybackScale();
        } else if (this.mType == 3 || this.mType == 4) {
            defaultScale = settingConfig.getEzlivePlaybackScale();
        }
        return String.valueOf(defaultScale);
    }

    @ScaleSetting.SCALE_MODE
    public int getScaleMode() {
        try {
            return Integer.parseInt(getStringifiedConfig());
        } catch (NumberFormatException unused) {
            // Parses the default when the stored text is not a number, e.g. stored "" with no
            // config gives SCALE_FIX.
            return Integer.parseInt(defaultStringifiedConfig());
        }
    }

    public void setScaleMode(int i) {
        setStringifiedConfig(String.valueOf(i));
    }
}
