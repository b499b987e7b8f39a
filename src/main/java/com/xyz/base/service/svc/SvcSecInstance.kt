/*
 * Holds one process-wide SvcSec built from a MAC, a serial and a tag, and replaces it on each
 * init. The tag joins a per-process checksum with device, build and SDK info, and both values are
 * computed once, on first use.
 */
package com.xyz.base.service.svc

import android.content.Context
import android.os.Build
import android.os.Process
import com.callara.crypt.SvcSec
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.L

object SvcSecInstance {
    private var svcSec: SvcSec? = null
    private val tagLazy = lazy { "${SvcSecInstance.getAppChecksum()}|${SvcHelper.getDeviceInfo()}|${SvcHelper.getBuildInfo()}|${Build.VERSION.SDK_INT}" }
    /**
     * Hashes the pid together with the time of first access, so the value changes per launch but
     * stays fixed within one.
     */
    private val appChecksumLazy = lazy { EncodeUtil.md5Encode16("${Process.myPid()}${System.currentTimeMillis()}") }

    fun getSvcSec(): SvcSec {
        return svcSec!!
    }

    fun init(context: Context, mac: String? = null,sn: String? = null) {
        val toMac = mac ?: DeviceUtil.getMacAddress()
        val toSn = sn ?: DeviceUtil.getDeviceSn(context)
        L.log("SvcSec init >>>>>> mac: $toMac, sn: $toSn")
        // Re-init releases the old instance before the new one is built.
        if (null != svcSec)
            svcSec?.deinit()
        svcSec = SvcSec(context, toMac, toSn, getTag())
    }

    fun getAppChecksum(): String = appChecksumLazy.value

    fun getTag(): String = tagLazy.value
}
