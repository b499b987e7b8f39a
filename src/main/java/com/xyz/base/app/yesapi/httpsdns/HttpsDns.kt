/*
 * Resolves a hostname through a DNS-over-HTTPS JSON endpoint: lookup sends a GET to getUrl() with
 * a name parameter, parses the reply with Gson, keeps only A records, passes them to
 * HttpDNSHelper.updateDnsCache, logs them and converts each one to an InetAddress. Subclasses may
 * override getUrl.
 */
package com.xyz.base.app.yesapi.httpsdns

import com.google.gson.Gson
import com.xyz.base.utils.L
import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.Charset

open class HttpsDns(private val type: String, private val url: String) : DNS() {
    override fun getType(): String {
        return type
    }

    open fun getUrl(): String {
        return url
    }

    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): MutableList<InetAddress> {
        val timeout = 5000
        // The hostname is put into the query unencoded, and connect() runs last so that both
        // timeouts and the accept header apply to this request.
        val urlConnection = URL("${getUrl()}?name=$hostname").openConnection()
            .apply {
                readTimeout = timeout
                connectTimeout = timeout
                setRequestProperty("accept", "application/dns-json")
                connect()
            }
        val dnsJsonBean = Gson().fromJson(
            urlConnection.getInputStream().use { it.readBytes() }.toString(Charset.defaultCharset()),
            DnsJsonBean::class.java
        )
        val ips = mutableListOf<InetAddress>()

        // 只保留 A 记录 (type == 1)
        val answerList =
            dnsJsonBean.answer!!.filter { it.type == 1 }.apply {
                    HttpDNSHelper.updateDnsCache(hostname, this)
            }

        L.log("[HttpDNS] ${getType()} DNS: $hostname -> ${answerList.joinToString { "${it.data}(${it.TTL})" }}")

        answerList.forEach {
            val inetAddresses = InetAddress.getAllByName(it.data)
            // 只取第一个IP
            ips.add(inetAddresses[0])
        }

        // When no A record exists, this returns an empty list instead of throwing.
        return ips
    }
}
