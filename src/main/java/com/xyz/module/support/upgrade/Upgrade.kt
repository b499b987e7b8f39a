/*
 * Wraps an AppBean and exposes its version fields as upgrade data. Extra flags are read from
 * key=value lines in the version description text. Each flag getter parses that text again on
 * every call.
 */
package com.xyz.module.support.upgrade

import android.os.Binder
import com.xyz.base.service.app.bean.AppBean
import java.io.Serializable

class Upgrade private constructor(private val appBean: AppBean) : Binder(), Serializable {


    /**
     * A non-numeric or empty versionCode becomes -1.
     */
    fun getVersionCode(): Long = appBean.version.versionCode.toLongOrNull() ?: -1

    fun getVersionName(): String = appBean.version.versionNo

    fun getSelfUpgrade(): Boolean = parseExtras()["selfUpgrade"]?.toBoolean() ?: true

    /**
     * Without a force line, the upgrade counts as forced. A value parses as true only for "true"
     * in any letter case, so force=no gives false.
     */
    fun getForce(): Boolean = parseExtras()["force"]?.toBoolean() ?: true

    fun getAutoDownload(): Boolean = parseExtras()["autoDownload"]?.toBoolean() ?: false

    fun getAutoInstall(): Boolean = parseExtras()["autoInstall"]?.toBoolean() ?: false

    /**
     * A desc line in the description overrides the full description text.
     */
    fun getDescription(): String = parseExtras()["desc"] ?: appBean.version.versionDescribe

    fun getUrl(): String = appBean.version.versionUrl

    fun getMd5CheckSum(): String = appBean.version.mD5 ?: ""
    fun getPackageName(): String = appBean.bundleId

    override fun toString(): String {
        return "Upgrade(versionCode=${getVersionCode()}, versionName=${getVersionName()}, selfUpgrade=${getSelfUpgrade()}, force=${getForce()}, autoDownload=${getAutoDownload()}, autoInstall=${getAutoInstall()})"
    }

    // Reads the "key=value" lines of the version description.
    private fun parseExtras(): Map<String, String> {
        // Splits each line at the first "=" only, so "desc=a=b" maps desc to "a=b". For a repeated
        // key the last line wins, and a null description yields an empty map.
        return appBean.version.versionDescribe?.lines()?.filter { it.contains("=") }
            ?.map { it.split("=", limit = 2) }
            ?.map { it[0] to it[1] }?.toMap() ?: emptyMap()
    }

    companion object {
        fun create(appBean: AppBean): Upgrade {
            return Upgrade(appBean)
        }
    }
}
