/*
 * Delegates each lookup to OkHttp's Dns.SYSTEM and reports the fixed type name "SystemDns".
 */
package com.xyz.base.app.yesapi.httpsdns

import okhttp3.Dns
import java.net.InetAddress

/**
 * The platform resolver.
 */
object SystemDns : DNS() {
    override fun getType(): String = "SystemDns"

    override fun lookup(hostname: String): List<InetAddress> = Dns.SYSTEM.lookup(hostname)
}
