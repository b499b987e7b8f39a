/*
 * Holds a deployment response: a deploy list of packages with version code, url, level, checksum
 * and reboot flag, and a black_list of packages with a from/to range and a level.
 */
package com.xyz.base.service.app.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class DeploymentBean implements Serializable {

    /**
     * "deploy": [
     *             {
     *                 "package": "com.xyz.test.one",
     *                 "from": 2,
     *                 "to": 3,
     *                 "version_code": 1,
     *                 "level": "onRequest",
     *                 "checksum": "2a0c16544a5f4d513c0c65ed7f7b36d5",
     *                 "reboot": true
     *             },
     *             {
     *                 "package": "com.xyz.test.one",
     *                 "from": 5,
     *                 "to": 9001,
     *                 "version_code": 3,
     *                 "level": "all",
     *                 "checksum": "2a0c16544a5f4d513c0c65ed7f7b36d5",
     *                 "reboot": false
     *             }
     *         ]
     */

    public List<DeployBean> deploy;
    /**
     * Entries have no version, url, checksum or reboot, only the package, range and level.
     */
    public List<BlackListBean> black_list;


    /**
     * The nested types must be Serializable too, because Java serialization of DeploymentBean also
     * writes every element of its lists.
     */
    public static class DeployBean implements Serializable {

        @SerializedName("package")
        public String packageX;
        /**
         * from and to are long here, while LauncherAppControlBean.DeployBean reads them as int.
         * Values such as 9001 fit either way.
         */
        public long from;
        public long to;
        public long version_code;
        public String url;
        public String level;
        public String checksum;
        public boolean reboot;
    }

    /**
     * Same range shape as DeployBean, so one package can be checked against both lists the same
     * way.
     */
    public static class BlackListBean implements Serializable {

        /**
         *                 "package": "com.xyz.test.one",
         *                 "from": 2,
         *                 "to": 3,
         *                 "level": "onRequest",
         */

        @SerializedName("package")
        public String packageX;
        public long from;
        public long to;
        public String level;
    }
}
