/*
 * Keeps DNS answers in an EzCache store. An index entry holds lines such as "a.com:ip0=60,ip1=30",
 * and entries keyed "a.com-ip0" hold the addresses. updateDnsCache rewrites both, and getCachedIps
 * returns only entries still unexpired within their TTL. Both methods lock this object.
 */
package com.xyz.base.app.yesapi.httpsdns

import com.xyz.base.utils.L
import com.xyz.base.utils.diskcache.EzCache

object HttpDNSHelper {
    private val dnsCache: EzCache by lazy { EzCache.get("http_dns_cache") }

    /**
     * Parses the index into host -> (ipN -> TTL seconds). A line missing ":" or "=", or with a
     * non-integer TTL, throws, and the callers catch it.
     */
    private fun loadDnsCache(): MutableMap<String, Map<String, Int>> {
        val host =
            dnsCache.getString("hostName_ip_ttl", "").lines().filter { it.isNotBlank() }.map {
                val (host, ips) = it.split(":")
                host to ips.split(",").map {
                    val (ip, ttl) = it.split("=")
                    ip to ttl.toInt()
                }.toMap()
            }.toMap().toMutableMap()

        return host
    }

    @Synchronized
    fun getCachedIps(host: String): List<String> {
        return try {
            val dns = loadDnsCache()
            dns[host]?.toList()?.map {
                // Converts TTL seconds to ms, so 60 becomes 60000. Expired or empty entries become
                // "" and are filtered out.
                dnsCache.getUnexpired("${host}-${it.first}", it.second * 1000L, false, "")
                    ?: ""
            }?.filter { it.isNotBlank() }?.toList() ?: emptyList()
        } catch (e: Exception) {
            L.i(e)
            emptyList()
        }
    }

    fun updateDnsCache(host: String, ip: List<DnsJsonBean.AnswerBean>) {
        synchronized(this@HttpDNSHelper) {
            try {
                val dns = loadDnsCache()
                // An empty answer list drops the host from the index.
                if (ip.isEmpty()) {
                    dns.remove(host)
                } else {
                    // Keys are positional, ip0, ip1, and so on, each paired with that answer's
                    // TTL.
                    dns[host] = ip.mapIndexed { i, it -> Pair("ip$i", it.TTL) }.toMap()
                }
                val s =
                    dns.toList().joinToString("\n") { "${it.first}:${it.second.toList().joinToString(",") { "${it.first}=${it.second}" }}" }
                dnsCache.putString("hostName_ip_ttl", s)
                // A null address is stored as "", which getCachedIps filters out.
                ip.forEachIndexed { i, it ->
                    dnsCache.putString("${host}-ip$i", it.data ?: "")
                }
            } catch (e: Exception) {
                L.i(e)
            }
        }
    }
}
