/*
 * Info setting of type 3 under "info"; its empty default makes an unset value resolve to "".
 */
package com.callara.vlive.bean.settings;

public class InfoSetting extends BaseSetting {
    public int getType() {
        return 3;
    }

    public InfoSetting(String str) {
        super(str);
    }

    public String getStoreKey() {
        return "info";
    }

    public String defaultStringifiedConfig() {
        return "";
    }
}
