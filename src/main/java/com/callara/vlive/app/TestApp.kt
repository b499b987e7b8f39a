/*
 * App variant whose device utility reports the md5Encode32 encoding of the MAC address as both the
 * device serial and the CPU serial.
 */
package com.callara.vlive.app

import android.content.Context
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.DeviceUtilImpl
import com.xyz.base.utils.EncodeUtil

class TestApp : App() {

    /**
     * This runs during construction, before onCreate, so initBugly's "sn" user data already uses
     * this value.
     */
    init {
        DeviceUtil.setImpl(object : DeviceUtilImpl() {
            override fun getDeviceSn(context: Context?): String {
                return EncodeUtil.md5Encode32(super.getMacAddress())
            }

            override fun getCpuSn(): String {
                return EncodeUtil.md5Encode32(super.getMacAddress())
            }
        })
    }
}
