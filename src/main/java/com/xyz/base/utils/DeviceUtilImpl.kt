/*
 * Derives device identifiers: a serial-style id with a six-character hash suffix, the build serial
 * and the ethernet or wifi MAC. getDeviceSn chooses between a CPU-derived serial and telephony or
 * ANDROID_ID values. The CPU serial is computed once per instance, preferring a cached file in the
 * public Documents directory and writing it back when the lookup differs. Lookups catch their
 * failures and fall back to other sources or to empty strings.
 */
package com.xyz.base.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.telephony.TelephonyManager
import android.text.TextUtils
import java.io.File
import java.net.NetworkInterface
import java.nio.charset.Charset
import java.util.Locale

open class DeviceUtilImpl : DeviceUtil.IDeviceUtil {

  @SuppressLint("MissingPermission", "HardwareIds")
  override fun getDeviceSn(context: Context?): String {
    // A null context goes straight to the CPU serial. The catch branch can use context because
    // only non-null contexts reach the try.
    val sn = if (context == null) {
      getCpuSn()
    } else try {
      if (isLargeScreen(context) && !hasSimCard(context)) {
        getCpuSn()
      } else {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // If deviceId is null, ANDROID_ID is used. If a thrown error occurs, such as a missing
        // permission, the CPU serial is used when it is non-empty, otherwise ANDROID_ID.
        tm.deviceId ?: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
      }
    } catch (e: Throwable) {
      L.log(e.message ?: e.javaClass.simpleName)
      getCpuSn().takeIf { !TextUtils.isEmpty(it) }
        ?: Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    }
    return appendHash(sn)
  }

  @SuppressLint("MissingPermission", "HardwareIds")
  override fun getSerial(): String =
    try {
      // On O and later Build.getSerial can throw, which becomes null. A null or empty serial falls
      // back to the ro.serialno property, then to an empty string.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
          Build.getSerial()
        } catch (e: Throwable) {
          null
        }
      } else {
        Build.SERIAL
      }.takeIf { !TextUtils.isEmpty(it) } ?: SysPropUtil.getProperty("ro.serialno", "") ?: ""
    } catch (e: Throwable) {
      e.printStackTrace()
      ""
    }

  override fun getMacAddress(): String {
    return try {
      val networkInterface = NetworkInterface.getByName("eth0")
        ?: NetworkInterface.getByName("wlan0")
        ?: return ""
      val addr = networkInterface.hardwareAddress
      StringBuilder().apply {
        for (b in addr) {
          // %02X prints each byte as two upper-case hex digits, with negative bytes shown
          // unsigned, so bytes 0 and -1 become "00:FF:" before the trailing colon is removed.
          append(String.format("%02X:", b))
        }
        if (length > 0) {
          deleteCharAt(length - 1)
        }
      }.toString()
    } catch (e: Throwable) {
      e.printStackTrace()
      ""
    }
  }

  // Appends the first six characters of the hash so the id carries a short check suffix
  private fun appendHash(s: String): String {
    return if (s.isBlank()) "" else s + EncodeUtil.md5Encode32(s).substring(0, 6)
  }

  // Cached id wins; otherwise it is looked up and the cache file is kept in sync
  private val cpuSnLazy = lazy {
    try {
      val cpuidFromFile = readCpuIdFile()

      val cpuId = cpuidFromFile ?: readSerialFromCpuInfo() ?: readSunxiChipId() ?: ""
      // This only runs when the file was missing or empty, and an empty result makes saveCpuIdFile
      // delete the file.
      if (cpuId != cpuidFromFile) {
        saveCpuIdFile(cpuId)
      }
      cpuId
    } catch (e: Throwable) {
      ""
    }
  }

  private fun readCpuIdFile(): String? {
    return try {
      val f = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
        "cpuid"
      )
      val s = f.readText(Charset.defaultCharset())
      s.takeIf { s.isNotEmpty() }
    } catch (_: Throwable) {
      null
    }
  }

  private fun readSunxiChipId(): String? {
    return try {
      val list = CommandUtil.execCommand("cat /sys/class/sunxi_info/sys_info")
        .split("\n")
        .map { it.split(":") }
      // Only lines with exactly one colon count. The key is trimmed but the value keeps its
      // spaces, so "sunxi_chipid : 42" yields " 42".
      val map = list.filter { it.size == 2 }
        .map { it[0].trim() to it[1] }
        .toMap()
      map["sunxi_chipid"]
    } catch (_: Throwable) {
      null
    }
  }

  private fun readSerialFromCpuInfo(): String? {
    return try {
      // Matches a line such as "Serial : 1234" without regard to case and returns the trimmed
      // "1234".
      CpuInfoUtil.cpuInfo
        .split("\n")
        .firstOrNull { it.split(":")[0].trim().lowercase(Locale.getDefault()) == "serial" }
        ?.split(":")?.get(1)?.trim()
    } catch (_: Throwable) {
      null
    }
  }

  private fun saveCpuIdFile(cpuId: String?) {
    try {
      val f = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
        "cpuid"
      )
      if (cpuId.isNullOrBlank()) {
        f.delete()
      } else {
        f.writeText(cpuId, Charset.defaultCharset())
      }
    } catch (e: Throwable) {
      L.logError(e)
    }
  }

  open fun getCpuSn(): String = cpuSnLazy.value

  /**
   * Large and xlarge layouts both pass. If the configuration can't be read, the screen counts as
   * large.
   */
  open fun isLargeScreen(context: Context): Boolean = try {
    (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
        Configuration.SCREENLAYOUT_SIZE_LARGE
  } catch (e: Throwable) {
    true
  }

  open fun hasSimCard(context: Context): Boolean = try {
    val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // Absent and unknown SIM states both count as no SIM.
    tm.simState != TelephonyManager.SIM_STATE_ABSENT && tm.simState != TelephonyManager.SIM_STATE_UNKNOWN
  } catch (e: Throwable) {
    false
  }
}
