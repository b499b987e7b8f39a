/*
 * Player choice setting stored under "player_cfg" as the decimal form of a player code such as
 * SYS_HW or EXO_HW. The constructor's int picks which SettingConfig field supplies the default
 * when no value is stored.
 */
package com.callara.vlive.bean.settings;

import com.callara.vlive.config.LocalConfigManager;

public class PlayerSetting extends BaseSetting {
    public static final int EXO_HW = 4;
    public static final int IJK_HW = 2;
    public static final int IJK_SW = 3;
    public static final String STORE_KEY = "player_cfg";
    public static final int SYS_HW = 1;
    public static final int UNKNOWN = -1;
    /**
     * 0, 1, 2 and 3 or 4 each pick one SettingConfig player getter; any other value keeps
     * getDefaultPlayer.
     */
    private final int mType;

    public PlayerSetting(String str, int i) {
        super(str);
        this.mType = i;
    }

    /**
     * Category code CONFIG_PLAYER, independent of mType.
     */
    public int getType() {
        return 2;
    }

    public String getStoreKey() {
        return "player_cfg";
    }

    public String defaultStringifiedConfig() {
        if (LocalConfigManager.getSettingConfig() == null) {
            // Without a loaded config the default is "1", which is SYS_HW.
            return String.valueOf(1);
        }
        int defaultPlayer = LocalConfigManager.getSettingConfig().getDefaultPlayer();
        if (this.mType == 0) {
            defaultPlayer = LocalConfigManager.getSettingConfig().getEzlivePlayer();
        } else if (this.mType == 1) {
            defaultPlayer = LocalConfigManager.getSettingConfig().getVlivePlayer();
        } else if (this.mType == 2) {
            defaultPlayer = LocalConfigManager.getSettingConfig().getVlivePlaybackPlayer();
        } else if (this.mType == 3 || this.mType == 4) {
            defaultPlayer = LocalConfigManager.getSettingConfig().getEzlivePlaybackPlayer();
        }
        return String.valueOf(defaultPlayer);
    }

    public int getPlayerType() {
        try {
            // A non-numeric stored value such as "abc" falls back to parsing the default, while
            // the stored string itself is left unchanged.
            return Integer.parseInt(getStringifiedConfig());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return Integer.parseInt(defaultStringifiedConfig());
        }
    }

    /**
     * The code is stored as text, e.g. IJK_SW becomes "3".
     */
    public void setPlayerType(int i) {
        setStringifiedConfig(String.valueOf(i));
    }
}
