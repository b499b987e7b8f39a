/*
 * Holds the device's persisted identity: an account record and a generated device id, each in its
 * own AnyWhere store named from SvcHelper.getDeviceInfo() plus a suffix. init must run first,
 * because it keeps the weak context that the lazy store getters need. It also installs a
 * DeviceUtilImpl subclass into DeviceUtil, whose serial number is the stored id and whose MAC
 * prefers an override or the account token. Saving an account or setting an override re-runs
 * SvcSecInstance.init with the kept context.
 */
package com.xyz.module.auth.model

import android.content.Context
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.utils.AnyWhere
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.DeviceUtilImpl
import com.xyz.base.utils.EncodeUtil
import com.xyz.module.auth.entity.StbAccount
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.UUID

object STB {

    private class StbDeviceUtilImpl : DeviceUtilImpl() {
        private var overrideId: String? = null

        fun setOverrideId(id: String?) {
            this.overrideId = id
        }

        override fun getDeviceSn(context: Context?): String {
            return STB.getUdid()
        }

        // Prefers the override id, then the stored account token, then the real value
        override fun getMacAddress(): String {
            val id = overrideId ?: STB.readAccountToken()
            return if (id.isNullOrBlank()) super.getMacAddress() else id
        }
    }

    /**
     * generateUdid uses this plain instance, so the id is built from the base MAC and never from
     * the override or account token.
     */
    private val deviceUtilImpl: Lazy<DeviceUtilImpl> = lazy { DeviceUtilImpl() }
    private val stbDeviceUtilImpl: Lazy<StbDeviceUtilImpl> = lazy { StbDeviceUtilImpl() }
    private var contextRef: WeakReference<Context>? = null
    private var accountStore: AnyWhere? = null
    private var udidStore: AnyWhere? = null
    private fun getDeviceUtilImpl() = deviceUtilImpl.value
    private fun getStbDeviceUtilImpl() = stbDeviceUtilImpl.value
    /**
     * Before init, or once the context is gone, this returns null and reads and writes are
     * skipped; once built, the store is cached for later calls.
     */
    private fun getAccountStore(): AnyWhere? {
        if (accountStore == null) {
            contextRef?.get()?.let {
                accountStore = AnyWhere(
                    it,
                    SvcHelper.getDeviceInfo() + "_account"
                )
            }
        }
        return accountStore
    }

    private fun getUdidStore(): AnyWhere? {
        if (udidStore == null) {
            contextRef?.get()?.let {
                udidStore = AnyWhere(it, SvcHelper.getDeviceInfo() + "_udid")
            }
        }
        return udidStore
    }

    private fun readAccountToken(): String? {
        // Takes the text before the first "|", so "abc|x|y" gives "abc". An empty record gives "",
        // which getMacAddress treats as blank.
        return getAccountStore()?.value2?.split("|")?.first()
    }

    // MAC address (or a placeholder) plus a random hash, lower-cased, followed by a 6-char checksum
    private fun generateUdid(): String {
        var udid = getDeviceUtilImpl().getMacAddress().replace(":", "")
        if (udid.isBlank()) {
            // Twelve characters, the length of a MAC without colons.
            udid = "xxxxxxxxxxxx"
        }
        udid = (udid + EncodeUtil.md5Encode16(UUID.randomUUID().toString())).lowercase(Locale.getDefault())
        udid = appendHashSuffix(udid)
        return udid
    }

    private fun appendHashSuffix(udid:String):String{
        val md5Str = EncodeUtil.md5Encode32(udid)
        // Appends the last 6 hex digits of the 32-char MD5 of the id. For a 12-char MAC and a
        // 16-char hash, 28 chars become 34.
        return udid + md5Str.substring(md5Str.length - 6, md5Str.length)
    }

    fun getAccount(): StbAccount? {
        return StbAccount.parseAccount(getAccountStore()?.value2)
    }

    fun getUdid(): String {
        var udid = getUdidStore()?.value2?.let {
            // A blank stored value counts as absent, so a new id is generated.
            if (it.isBlank()) {
                null
            } else {
                it
            }
        }
        if (udid == null) {
            udid = generateUdid()
            getUdidStore()?.value2 = udid
        }
        // If the store is unavailable, the id is generated but not saved, so each call returns a
        // fresh random value.
        return udid!!
    }

    fun init(context: Context) {
        // Keeps the application context rather than the caller's, so the reference does not depend
        // on an activity's lifetime.
        contextRef = WeakReference(context.applicationContext)
        DeviceUtil.setImpl(getStbDeviceUtilImpl())
        SvcSecInstance.init(context)
    }

    fun saveAccount(account: StbAccount?) {
        // A null account writes "", which clears the stored record.
        getAccountStore()?.value2 = account?.toString() ?: ""
        contextRef?.get()?.let {
            SvcSecInstance.init(it)
        }
    }

    fun setOverrideId(id: String?) {
        // Passing null removes the override, so getMacAddress falls back to the account token and
        // then the base MAC.
        getStbDeviceUtilImpl().setOverrideId(id)
        contextRef?.get()?.let {
            SvcSecInstance.init(it)
        }
    }

}
