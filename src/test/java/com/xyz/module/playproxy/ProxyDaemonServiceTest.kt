/*
 * Tests the proxy daemon helpers against a local HTTP origin that records each request path and
 * answers with "origin " plus the request URI. Most tests bind the daemon service, drive a proxy
 * or preloader, and then poll the main looper with short sleeps until the asynchronous result
 * arrives. The last test builds a UdpProxy over a context whose code path holds no proxy program.
 */
package com.xyz.module.playproxy

import android.content.ContextWrapper
import android.os.Looper
import android.os.SystemProperties
import com.sun.net.httpserver.HttpServer
import com.xyz.library.proxy.M3u8ProxyManager
import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import com.xyz.base.utils.L
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ProxyDaemonServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The server's handler threads write this list and the test thread reads it, hence a
     * copy-on-write list.
     */
    private val requests = java.util.concurrent.CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which is read back through origin.address.port. The
     * server starts when the test instance is built, and tearDown stops it.
     */
    private val origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            requests += ex.requestURI.path
            val body = "origin ${ex.requestURI}".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @After
    fun tearDown() = origin.stop(0)

    @Test
    fun aPreloaderLeavesTheUdpProxyOutOnceAProxyHasTurnedItOff() {
        ProxyDaemonTestSupport.bindDaemon(app)
        ProxyServiceHelper.createProxy("udp_off_test").setMuted(false)
        M3u8ProxyManager.startServerIfNeeded()
        ProxyServiceHelper.createPreloader("udp_off_preload").preload(
            "http://127.0.0.1:${origin.address.port}/vod/preload.m3u8", 0, 1)
        // Polls up to 100 times, with 20 ms of idling and 20 ms of sleep each time, so about 4 s
        // at most, until the preload reaches the origin.
        for (i in 0 until 100) {
            if (requests.isNotEmpty()) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }

        // fetched straight from the origin, not through a udp proxy process
        assertEquals("/vod/preload.m3u8", requests.firstOrNull())
    }

    @Test
    fun aUrlWhoseHostIsNoIpAddressIsHandedBackAsItIs() {
        ProxyDaemonTestSupport.bindDaemon(app)
        val proxy = ProxyServiceHelper.createProxy("name_test")
        proxy.setLooping(false)
        var agented: String? = null
        proxy.agent("http://localhost:8080/live/ch1") { agented = it }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        assertEquals("http://localhost:8080/live/ch1", agented)
    }

    @Test
    fun proxyAgentsTheUrlThroughTheProxyProcessItStarts() {
        // the remote side of the proxy program is the origin server
        SystemProperties.set("persist.sys.udp_port", origin.address.port.toString())
        ProxyDaemonTestSupport.bindDaemon(app)
        val proxy = ProxyServiceHelper.createProxy("play_test")
        proxy.setLooping(false) // the m3u8 proxy off: the udp proxy alone

        var agented: String? = null
        proxy.agent("http://127.0.0.1:8080/live/ch1?session=s1") { agented = it }
        for (i in 0 until 100) {
            if (agented != null) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }

        val url = agented!!
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith("/live/ch1?session=s1"))
        // Only the authority changes: the path and query are kept, while host and port become the
        // proxy's local listener.
        assertNotEquals("the authority is the local end of the proxy", "127.0.0.1:8080", URL(url).authority)
        // The text after the colon in getPlayerInfo must be the origin port that was set in
        // persist.sys.udp_port.
        assertEquals("${origin.address.port}", proxy.getPlayerInfo().substringAfter(':'))
        // the proxy process may still be setting up its listener when the url is handed out
        val body = (0 until 50).firstNotNullOfOrNull {
            // Up to 50 tries 100 ms apart, about 5 s. A failed read yields null, so
            // firstNotNullOfOrNull moves on to the next try.
            runCatching { URL(url).readText() }.getOrElse { Thread.sleep(100); null }
        }
        assertEquals("origin /live/ch1?session=s1", body)

        proxy.stop()
        Thread.sleep(300)
        assertTrue("the process is stopped", runCatching { Socket("127.0.0.1", URL(url).port).close() }.isFailure)
    }

    @Test
    fun aProxyProgramThatIsMissingIsTriedAgainOnceASecondNotInATightLoop() {
        val noProgram = object : ContextWrapper(app) {
            // Points the code path into an empty cache subfolder, so no proxy program is found
            // beside it.
            override fun getPackageCodePath() = File(app.cacheDir, "nothing/base.apk").path
        }
        val proxy = UdpProxy(noProgram)
        proxy.start("http://127.0.0.1:8080/live/ch1?session=s1") {}
        Thread.sleep(1500)
        proxy.stop()

        // Each failed start logs an "err >>>" line under L.TAG. In 1.5 s, one try plus one retry a
        // second later gives 1 or 2, and 3 leaves room for timing, while a tight loop would log
        // far more.
        val tries = ShadowLog.getLogsForTag(L.TAG).count { it.msg.contains("err >>>") }
        assertTrue("$tries tries", tries in 1..3)
    }
}
