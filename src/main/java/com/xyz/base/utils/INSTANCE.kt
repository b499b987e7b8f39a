package com.xyz.base.utils

object INSTANCE {
    val cpuInfo: String by lazy { CommandUtil.execCommand("cat /proc/cpuinfo", false, false) }
}
