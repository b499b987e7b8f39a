/*
 * Reads device and build fields from android.os.Build and a system property. It also derives
 * deviceTagV2, an uppercase, hyphen-joined string of md5Encode32 fragments taken from
 * CpuInfoUtil.cpuInfo and getDeviceInfo. The tag is computed on first read through a lazy delegate
 * and then kept for the process.
 */
package com.xyz.base.app.svc

import android.os.Build
import com.xyz.base.utils.CpuInfoUtil
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.SysPropUtil
import java.util.regex.Pattern

object SvcHelper {

    private val deviceTagV2Lazy = lazy {
        culcDeviceTagV2()
    }

    val deviceTagV2: String
        get() = deviceTagV2Lazy.value

    fun getManufacturer(): String {
        return Build.MANUFACTURER
    }

    fun getModel(): String {
        return Build.MODEL
    }

    fun getDeviceInfo(): String {
        return String.format("%s_%s_%s_%s_%s",
                Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.DEVICE, Build.BOARD)
    }

    fun getBuildInfo(): String {
        return String.format("%s_%s_%s_%s_%s",
                Build.DEVICE, Build.TYPE, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL, Build.TIME)
    }

    fun getDeviceName(): String {
        return String.format("%s-%s", Build.DEVICE, Build.BOARD)
    }

    fun getAreaCode(): String {
        return SysPropUtil.getProperty("persist.sys.svi.areacode", "NONE")
    }

    private fun culcDeviceTagV2(): String {
        // Tabs are removed and ": " is collapsed to ":", so key:value lines digest the same
        // whatever their spacing.
        val cpuInfo = CpuInfoUtil.cpuInfo.replace("\t", "").replace(": ", ":")
        //cpuInfo头部可能多了一行硬件平台厂商信息
        val hardware =
            if (cpuInfo.startsWith("Processor")) {
                // When cpuInfo starts with a Processor line, that line feeds the head fragment and
                // the rest is split below. Otherwise the fixed string "none" is digested for the
                // head.
                cpuInfo.split("\n", limit = 2)[0]
            } else {
                EncodeUtil.md5Encode32("none")
            }
        //去掉硬件平台厂商信息
        val anotherCpuInfo =
            if (cpuInfo.startsWith("Processor")) {
                cpuInfo.split("\n", limit = 2)[1]
            } else {
                cpuInfo
            }
        //根据2个\n 分割
        val processorNotTrim = anotherCpuInfo.split("\n\n")

        //根据processor: 分割，也可以理解为根据每个核的信息分割
        //根据processor: 分割会把第一核的数据干掉，这里需要过滤一下干掉的是否为空
        var first = false
        // Blocks are separated by blank lines. Every block except the last is trimmed and
        // concatenated, then split on processor: lines so that each piece holds one core. Blank
        // pieces before the first non-blank piece are dropped.
        val processors = processorNotTrim.subList(0, processorNotTrim.lastIndex).joinToString("") {
            it.trim()
        }.split(Pattern.compile("processor:.*\n")).filter {
            if (!first) {
                if (it.trim().isNotBlank()) {
                    first = true
                    return@filter true
                }
                return@filter false
            }
            return@filter true
        }
        // The last block is kept apart and split into trimmed lines for the tail fragment.
        val info = processorNotTrim.last().split("\n").map {
            it.trim()
        }

        //根据核的个数加长md5的头尾组成
        val headMd5 = EncodeUtil.md5Encode32(hardware).substring(0, 6)
        val headIdentityList = processors.mapIndexed { index, it ->
            val md5 = EncodeUtil.md5Encode32(it)
            val midPart = md5.length / 2
            // Each core takes four characters from the middle of its digest, shifted right by its
            // index. With a 32-character digest, core 0 takes indices 14..17 and core 1 takes
            // 15..18.
            return@mapIndexed md5.substring(midPart - 2 + index, midPart + 2 + index)
        }

        // Only trailing lines that start with serial (ignoring case) are dropped, so those lines
        // never affect the last six characters kept in tailMd5.
        val tailInfo = info.dropLastWhile {
            val result = it.startsWith("serial", true)
            return@dropLastWhile result
        }.joinToString("")
        var tailMd5 = EncodeUtil.md5Encode32(tailInfo)
        tailMd5 = tailMd5.substring(tailMd5.length - 6, tailMd5.length)
        // slice(9..24) keeps 16 characters of the getDeviceInfo digest.
        val deviceId = EncodeUtil.md5Encode32(getDeviceInfo()).slice(9..24)
        //硬件md5头-每核md5片段-尾部信息md5-设备信息md5片段
        return listOf(headMd5, *headIdentityList.toTypedArray(), tailMd5, deviceId)
                .joinToString("-").uppercase()
    }

    fun getVersion(): Int {
        return 1
    }

    private val deviceUUIDLazy = lazy {
        val cpuInfo = CpuInfoUtil.cpuInfo
        val onlyCpuInfoLines = cpuInfo.split(Pattern.compile("\n+"))
        val serial = onlyCpuInfoLines.find {
            it.startsWith("serial", ignoreCase = true)
        }?.split(":")?.get(1)?.let { serialText ->
            val result = ArrayList<Char>()
            serialText.toCharArray().forEach {
                if (!result.contains(it)) {
                    result.add(it)
                }
            }
            result
        } ?: emptyList()
        val result = if (serial.size <= 2) {
            ""
        } else {
            EncodeUtil.md5Encode32(onlyCpuInfoLines.joinToString(""))
        }
        result.uppercase()
    }

}
