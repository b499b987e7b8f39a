/*
 * Describes a settings category by its type and the icon drawn for it.
 */
package com.callara.vlive.bean.settings;

import com.callara.vlive.lib.R;

public class SettingCategory {
    public static final int CATEGORY_DISPLAY = 0;
    public static final int CATEGORY_INFO = 1;
    private int mIconRes;
    private int mType;

    public int getType() {
        return this.mType;
    }

    public void setType(int i) {
        this.mType = i;
        // Types 0 and 1 also pick the matching drawable; any other type leaves the icon as it was,
        // 0 if never set.
        if (i == 0) {
            setIconRes(R.drawable.ic_display);
        } else if (i == 1) {
            setIconRes(R.drawable.ic_info);
        }
    }

    public int getIconRes() {
        return this.mIconRes;
    }

    public void setIconRes(int i) {
        this.mIconRes = i;
    }
}
