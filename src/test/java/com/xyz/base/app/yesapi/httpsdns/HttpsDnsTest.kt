/*
 * Checks DNS-over-HTTPS resolution using JSON answers served by MockWebServer. CompositeDns takes
 * its server URLs from system properties at init and asks the first server, passing the name as a
 * query parameter with the dns-json accept header. It keeps only A records and caches them, and
 * falls back to the system resolver when every server fails. IP literals skip lookup.
 * HttpsDnsDetector starts with its servers in the given order and, after detect, keeps only those
 * that answered.
 */
package com.xyz.base.app.yesapi.httpsdns

import com.xyz.base.utils.diskcache.EzCache
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties

@RunWith(RobolectricTestRunner::class)
class HttpsDnsTest {
    private val server = MockWebServer()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Nothing listens on loopback port 1, so requests to deadUrl fail at connect.
     */
    private val deadUrl = "http://127.0.0.1:1/resolve"

    /**
     * The answer holds a CNAME record (type 5) before the A record (type 1); tests expecting a
     * single address show the CNAME data is dropped.
     */
    private fun answer(ip: String) = MockResponse().setHeader("Content-Type", "application/dns-json").setBody(
        """{"Status":0,"Answer":[{"name":"x","type":5,"TTL":300,"data":"cname.test."},""" +
                """{"name":"x","type":1,"TTL":300,"data":"$ip"}]}"""
    )

    @Before
    fun setUp() {
        server.start()
        EzCache.init(context)
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    @Test
    fun compositeDnsResolvesOverHttpsThenFromCacheAndFallsBackToSystemDns() {
        // The properties are overridden before CompositeDns.init; the second server's dead URL
        // means a failure from the first leaves only the system resolver.
        ShadowSystemProperties.override("persist.sys.doh_cloudflare_url", "http://127.0.0.1:${server.port}/dns-query")
        ShadowSystemProperties.override("persist.sys.doh_google_url", deadUrl)
        CompositeDns.init(context)

        server.enqueue(answer("127.0.0.7"))
        assertEquals(listOf("127.0.0.7"), CompositeDns.lookup("doh.test").map { it.hostAddress })
        val request = server.takeRequest()
        assertEquals("/dns-query?name=doh.test", request.path)
        assertEquals("application/dns-json", request.getHeader("accept"))

        // the A record is cached with its TTL: no second request
        assertEquals(listOf("127.0.0.7"), CompositeDns.lookup("doh.test").map { it.hostAddress })
        assertEquals(1, server.requestCount)

        // Cloudflare fails, Google is unreachable: the system resolver answers
        server.enqueue(MockResponse().setResponseCode(500))
        // requestCount 2 means the first server was asked once and answered 500, and the dead URL
        // never reached MockWebServer, so localhost resolved through the system resolver.
        assertTrue(CompositeDns.lookup("localhost").all { it.isLoopbackAddress })
        assertEquals(2, server.requestCount)

        // IP literals are not looked up at all
        assertEquals("10.1.2.3", CompositeDns.lookup("10.1.2.3").single().hostAddress)
        assertEquals(2, server.requestCount)
    }

    @Test
    fun detectorKeepsOnlyServersThatAnswer() {
        val dead = HttpsDns("dead", deadUrl)
        val live = HttpsDns("live", "http://127.0.0.1:${server.port}/dns-query")
        val detector = HttpsDnsDetector(context, dead, live)
        // Before detect, the chain is every server in constructor order.
        assertEquals(listOf(dead, live), detector.getDnsChain())

        server.enqueue(answer("127.0.0.9"))
        // Only one answer is enqueued: the dead URL fails to connect and the live server answers,
        // so detect returns the live server and the chain keeps that result.
        assertEquals(listOf(live), detector.detect())
        assertEquals(listOf(live), detector.getDnsChain())
    }
}
