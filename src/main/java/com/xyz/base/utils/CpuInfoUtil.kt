package com.xyz.base.utils

object CpuInfoUtil {
    val cpuInfo: String by lazy { CommandUtil.execCommand("cat /proc/cpuinfo", false, false) }
}
