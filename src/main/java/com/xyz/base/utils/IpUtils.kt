package com.xyz.base.utils

private val IPV4 = Regex("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")
private val IPV6 = Regex("\\[?[0-9a-fA-F:.]*:[0-9a-fA-F:.]*]?")

/** True for an IPv4 or IPv6 literal (no DNS lookup) */
fun isIpAddress(host: String?): Boolean = host != null && (IPV4.matches(host) || IPV6.matches(host))

fun String.isIp(): Boolean = isIpAddress(this)
