/*
 * Serializable wrapper around a version-code string whose equality and hash come only from that
 * string, null included.
 */
package com.callara.vlive.bean;

import java.io.Serializable;

public class ChannelVersion implements Serializable {
    private String mVersionCode;

    public ChannelVersion(String versionCode) {
        mVersionCode = versionCode;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ChannelVersion)) {
            return false;
        }
        String other = ((ChannelVersion) obj).mVersionCode;
        // Two null codes are equal; a null code never equals a non-null one.
        return mVersionCode == null ? other == null : mVersionCode.equals(other);
    }

    @Override
    public int hashCode() {
        return mVersionCode == null ? 0 : mVersionCode.hashCode();
    }

    public String getVersionCode() {
        return mVersionCode;
    }

    /**
     * This changes the value equals and hashCode use, so doing it while the object is a hash key
     * strands the entry.
     */
    public void setVersionCode(String mVersionCode) {
        this.mVersionCode = mVersionCode;
    }
}
