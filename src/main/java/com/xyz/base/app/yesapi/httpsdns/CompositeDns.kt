/*
 * Resolves hostnames in stages and returns from the first one that yields addresses. IP literals
 * are returned directly. When a system property allows it (default true), it next tries
 * HttpDNSHelper's cached IPs, then each resolver of the detector's chain in order. Last comes
 * SystemDns, whose failure gives an empty list rather than an exception. init must run first, or
 * the chain is empty and lookup skips from the cache to SystemDns.
 */
package com.xyz.base.app.yesapi.httpsdns

import android.content.Context
import com.xyz.base.utils.L
import com.xyz.base.utils.SysPropUtil
import com.xyz.base.utils.isIpAddress
import java.net.InetAddress

object CompositeDns : DNS() {

    override fun getName(): String {
        return "CompositeDNS"
    }

    /**
     * Null until init; lookup treats null as an empty chain.
     */
    private var detector: HttpsDnsDetector? = null

    fun init(context: Context) {
        detector = HttpsDnsDetector(
            context, CloudflareDns, GoogleDns
        )
    }

    override fun lookup(hostname: String): List<InetAddress> {
        L.debug("[HttpDNS] Lookup hostname: ${hostname}")

        if (isIpAddress(hostname)) {
            L.debug("[HttpDNS] Hostname-${hostname} is ip, and return")
            return InetAddress.getAllByName(hostname).toList()
        }

        // The property is read as a string defaulting to "true". Any other value except a
        // case-insensitive "true" disables the cache and the resolver chain.
        if (SysPropUtil.getProperty("persist.sys.enable_http_dns", true.toString()).toBoolean()) {
            val cachedIps = HttpDNSHelper.getCachedIps(hostname)
            L.debug("[HttpDNS] Cache DNS: ${hostname} -> ${cachedIps}")
            if (cachedIps.isNotEmpty()) {
                return cachedIps.map { InetAddress.getByName(it) }.toList()
            }
            val dns = detector?.getDnsChain() ?: emptyList()
            L.debug("[HttpDNS] Dns chain: ${dns.joinToString { it.getName() }}")
            dns.forEach {
                var timeCost: Long = 0L
                // A throwing resolver is logged and counted as empty, so the next one in the chain
                // is tried.
                val addresses: List<InetAddress> = try {

                    timeCost = System.currentTimeMillis()
                    val addresses = it.lookup(hostname)
                    timeCost = System.currentTimeMillis() - timeCost
                    addresses
                } catch (e: Throwable) {
                    L.error("[HttpDNS] DNS Lookup Err: ${hostname} - ${e.message}")
                    arrayListOf()
                }
                if (addresses.isNotEmpty()) {
                    L.debug("[HttpDNS] DNS Lookup by ${it.getName()}(cost: ${timeCost}ms) : ${hostname} -> ${addresses.joinToString { it.hostAddress }}")
                    return addresses
                }
            }
        }

        // Reached when the property disables the first stages, when every resolver came back
        // empty, or when there is no chain.
        var result: List<InetAddress>
        try {
            result = SystemDns.lookup(hostname)
            L.error("[HttpDNS] Use default DNS Lookup[SystemDns]: ${hostname} - ${result.joinToString { it.hostAddress }}")
        } catch (ex: Exception) {
            L.error("[HttpDNS] System DNS lookup err: ${hostname} - ${ex.message}")
            result = arrayListOf()
        }
        return result
    }
}
