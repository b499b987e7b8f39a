package com.xyz.base.app.yesapi.httpsdns

import android.content.Context
import android.net.ConnectivityManager
import com.xyz.base.utils.L

/**
 * Orders DNS servers by how fast they answer a probe lookup. Until [detect] has run, the chain is
 * the servers in the given order.
 */
class HttpsDnsDetector(context: Context, private vararg val dnsList: DNS) {
    private val appContext = context.applicationContext ?: context

    @Volatile
    private var detected: List<DNS>? = null

    fun getDnsChain(): List<DNS>? = detected ?: dnsList.toList()

    /**
     * Looks up [PROBE_HOST] with each server, one after another; servers that fail or answer
     * nothing are left out. Without a network nothing is probed and null is returned.
     */
    @Synchronized
    fun detect(): List<DNS>? {
        if (!isNetworkConnected()) {
            L.warn("[HttpDNS] No network, skip detecting")
            return null
        }
        val costs = dnsList.mapNotNull { dns ->
            try {
                val start = System.currentTimeMillis()
                val addresses = dns.lookup(PROBE_HOST)
                val cost = System.currentTimeMillis() - start
                if (addresses.isEmpty()) null else dns to cost
            } catch (e: Throwable) {
                L.warn("[HttpDNS] ${dns.getName()} failed: ${e.message}")
                null
            }
        }
        return costs.sortedBy { it.second }.map { it.first }.also {
            L.debug("[HttpDNS] Detected: ${costs.joinToString { "${it.first.getName()}(${it.second}ms)" }}")
            detected = it
        }
    }

    private fun isNetworkConnected(): Boolean {
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
        return cm.activeNetworkInfo?.isConnected == true
    }

    companion object {
        const val PROBE_HOST = "www.google.com"
    }
}
