/*
 * Sends device-id lookups to a replaceable implementation, DeviceUtilImpl by default. setImpl
 * swaps it for every later call made through this object.
 */
package com.xyz.base.utils

import android.content.Context

object DeviceUtil {

  private var impl: IDeviceUtil = DeviceUtilImpl()

  fun getDeviceSn(context: Context? = null): String = impl.getDeviceSn(context)

  fun getSerial(): String = impl.getSerial()

  fun getMacAddress(): String {
    return impl.getMacAddress()
  }

  fun setImpl(impl: IDeviceUtil) {
    this.impl = impl
  }

  interface IDeviceUtil {
    fun getDeviceSn(context: Context?): String
    fun getSerial(): String
    fun getMacAddress(): String
  }
}
