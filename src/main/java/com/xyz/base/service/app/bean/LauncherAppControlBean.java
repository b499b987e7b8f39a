/*
 * Response model for launcher app control: deploy entries with int range and version fields, and
 * black_list left as an untyped List<?>.
 */
package com.xyz.base.service.app.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class LauncherAppControlBean implements Serializable {

    public List<DeployBean> deploy;
    public List<?> black_list;

    public static class DeployBean implements Serializable {

        @SerializedName("package")
        public String packageX;
        public int from;
        public int to;
        public int version_code;
        public String url;
        public String level;
        public String checksum;
    }
}
