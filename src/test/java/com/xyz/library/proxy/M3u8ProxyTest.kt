/*
 * Tests the local M3u8 proxy against an origin HttpServer that counts the requests for each file
 * name. The origin serves one VOD playlist of three 10-second segments and answers any other path
 * with a body naming that file. The first test reads the proxy's answers for the network-only and
 * cache-only strategies without following redirects. The second starts a preloader, waits for it
 * to fetch the segments from the origin, and then shows that the proxy's rewritten playlist leads
 * the player to the cached copy rather than back to the origin.
 */
package com.xyz.library.proxy

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import android.app.Application
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class M3u8ProxyTest {
    /**
     * Keys are the last path segment, so a segment fetched under any directory counts under its
     * bare name; a missing key means the origin never saw that file.
     */
    private val hits = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * The three segments cover 0–10 s, 10–20 s and 20–30 s, so an offset of 15 s falls inside
     * seg1.
     */
    private val playlist = "#EXTM3U\n#EXTINF:10,\nseg0.ts\n#EXTINF:10,\nseg1.ts\n#EXTINF:10,\nseg2.ts\n#EXT-X-ENDLIST\n"
    private val origin = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val name = ex.requestURI.path.substringAfterLast('/')
            hits.getOrPut(name) { AtomicInteger() }.incrementAndGet()
            // Each segment body is distinct, so the test can tell which file the proxy actually
            // returned.
            val body = (if (name.endsWith(".m3u8")) playlist else "data of $name").toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }
    private val playlistUrl = "http://127.0.0.1:${origin.address.port}/vod/a/index.m3u8"

    @After
    fun tearDown() = origin.stop(0)

    @Test
    fun networkOnlyRedirectsToTheSourceAndACacheOnlyMissIsNotFound() {
        M3u8ProxyManager.init(RuntimeEnvironment.getApplication())
        M3u8ProxyManager.startServerIfNeeded()
        // Builds a proxy URL for the playlist with the given strategy and returns the status code
        // paired with the Location header.
        fun status(strategy: ProxyUrl.Strategy) = (URL(ProxyUrl.buildProxyUrl(M3u8ProxyManager.port, playlistUrl,
            ProxyUrl.Type.M3U8, strategy)).openConnection() as HttpURLConnection).run {
            // Redirects are not followed, so the 302 itself and its Location header stay visible
            // to the test.
            instanceFollowRedirects = false
            responseCode to getHeaderField("location")
        }

        assertEquals(302 to playlistUrl, status(ProxyUrl.Strategy.NETWORK_ONLY))
        // Nothing has been cached yet, so a cache-only request gets 404 with no Location header.
        assertEquals(404 to null, status(ProxyUrl.Strategy.CACHE_ONLY))
        assertEquals("the origin is never asked", null, hits["index.m3u8"])
    }

    @Test
    fun preloaderFetchesSegmentsAheadAndTheProxyServesThemFromItsCache() {
        M3u8ProxyManager.init(RuntimeEnvironment.getApplication())
        M3u8ProxyManager.startServerIfNeeded()

        // the segments around 15 s (seg1, seg2) and the first one are fetched through the proxy
        M3u8Preloader(playlistUrl).apply { setPreloadRange(1, 2) }.startPreload(15_000)
        // Polls for up to 10 s until every segment has been requested exactly once; a second
        // request to a segment also keeps the loop running, and the assertion below then fails.
        val deadline = System.currentTimeMillis() + 10_000
        while (listOf("seg0.ts", "seg1.ts", "seg2.ts").any { hits[it]?.get() != 1 } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(20)
        }
        assertEquals(listOf(1, 1, 1), listOf("seg0.ts", "seg1.ts", "seg2.ts").map { hits[it]?.get() })

        // the player's playlist names each segment by a proxy path on this machine
        val proxied = URL(M3u8ProxyManager.getForceCacheUrl(playlistUrl)).readText()
        // The first non-comment line of the rewritten playlist is the first segment's entry, which
        // is seg0.
        val segmentPath = proxied.lines().first { it.isNotBlank() && !it.startsWith("#") }
        assertTrue(segmentPath, segmentPath.contains(".ts?src=") && segmentPath.endsWith("&type=TS&strategy=CACHE_FORCE"))
        // the proxy finishes writing a preloaded segment to its cache after the origin has answered
        val cacheOnly = URL("http://127.0.0.1:${M3u8ProxyManager.port}/" + segmentPath.replace("CACHE_FORCE", "CACHE_ONLY"))
        val cached = System.currentTimeMillis() + 10_000
        // Each poll opens a new cache-only request; a 200 means the segment is fully in the cache,
        // so the later request cannot race the cache write.
        while ((cacheOnly.openConnection() as HttpURLConnection).responseCode != 200 && System.currentTimeMillis() < cached) {
            Thread.sleep(50)
        }
        val segment = URL("http://127.0.0.1:${M3u8ProxyManager.port}/$segmentPath").readText()

        assertEquals("data of seg0.ts", segment)
        assertEquals("served from the cache, not fetched again", 1, hits["seg0.ts"]?.get())
    }
}
