/*
 * Checks that HostConnectivityManager tests every host it is given, reports each host's state to a
 * listener, and stores the results in a file. A local HttpServer answers the speed-test path with
 * an empty JSON object and records the query strings it gets. checkHosts fixes the device
 * identity, binds the proxy daemon, initializes the manager and waits up to 15 s for a state for
 * every host. tearDown removes the listener, puts back the default DeviceUtilImpl and stops the
 * server.
 */
package com.xyz.module.connchecker

import android.content.Context
import com.sun.net.httpserver.HttpServer
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.DeviceUtilImpl
import com.xyz.module.playproxy.ProxyDaemonTestSupport
import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HostConnectivityManagerTest {
    /**
     * A copy-on-write list, because the server adds entries on its own threads while the test
     * reads them.
     */
    private val queries = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/speedtest") { ex ->
            queries += ex.requestURI.query
            val body = "{}".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    /**
     * Written from the listener's thread and polled by the test thread, hence the concurrent map.
     */
    private val states = ConcurrentHashMap<String, Int>()

    @After
    fun tearDown() {
        // The listener was registered with this as its key, so the same key removes it.
        HostConnectivityManager.removeListener(this)
        DeviceUtil.setImpl(DeviceUtilImpl())
        server.stop(0)
    }

    private fun checkHosts(vararg hosts: String) {
        // A fixed MAC, so the expected query string in the test does not depend on the machine.
        DeviceUtil.setImpl(object : DeviceUtil.IDeviceUtil {
            override fun getDeviceSn(context: Context?) = "SN1"
            override fun getSerial() = "SN1"
            override fun getMacAddress() = "00:11:22:33:44:55"
        })
        ProxyDaemonTestSupport.bindDaemon(RuntimeEnvironment.getApplication())
        HostConnectivityManager.init(RuntimeEnvironment.getApplication())
        HostConnectivityManager.addListener({ host, state -> states[host] = state }, this)
        // Each host is queued with 60000 as its duration, far longer than the test, so only the
        // first check is seen.
        hosts.forEach { HostConnectivityManager.addCheckWithDurations(it, 60_000) }
        val deadline = System.currentTimeMillis() + 15_000
        while (hosts.any { !states.containsKey(it) } && System.currentTimeMillis() < deadline) Thread.sleep(50)
    }

    @Test
    fun testsEachHostAndKeepsItsState() {
        val good = "127.0.0.1:${server.address.port}"
        // ServerSocket(0) takes a free port and use closes it at once, so nothing listens there
        // and the connection is refused.
        val closed = "127.0.0.1:${ServerSocket(0).use { it.localPort }}"
        checkHosts(good, closed)

        assertEquals(HostConnectivityManager.HOST_STATE_OK, states[good])
        assertEquals(HostConnectivityManager.HOST_STATE_BAD, states[closed])
        // One query, from the reachable host; the check of the closed port never reached a server.
        assertEquals(listOf("mac=00:11:22:33:44:55"), queries)
        // the states are kept, one encrypted line per host
        val lines = File(RuntimeEnvironment.getApplication().filesDir, "host_connectivities").readLines().filter { it.isNotBlank() }
        assertEquals(2, lines.size)
        // No line contains the host address in plain text, which shows each line is encoded.
        assertTrue(lines.none { it.contains("127.0.0.1") })
    }
}
