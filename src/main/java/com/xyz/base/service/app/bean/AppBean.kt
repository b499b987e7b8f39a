package com.xyz.base.service.app.bean

import java.io.Serializable

/**
 * An app release offered for upgrade.
 */
class AppBean : Serializable {
    val bundleId: String = ""
    val version: VersionBean = VersionBean()

    class VersionBean : Serializable {
        val versionCode: String = ""
        val versionNo: String = ""
        val versionDescribe: String = ""
        val versionUrl: String = ""
        val mD5: String? = null
    }
}
