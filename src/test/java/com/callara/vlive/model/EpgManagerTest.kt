/*
 * Starts the app, then serves XMLTV documents and a carousel programme list from a local HTTP
 * server and asks EpgManager for a channel's programmes. Each answer must arrive through the Rx
 * stream on the main looper, so every test polls the looper until the list appears. The request
 * counter, shared by the XMLTV paths, shows whether a second request reached the network or was
 * answered from memory and the database.
 */
package com.callara.vlive.model

import android.app.Application
import com.callara.vlive.app.startApp
import android.os.Looper
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.data.VliveDatabase
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.xyz.base.service.ServiceLayerTest
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicInteger

/**
 * The EPG of a channel whose source is an XMLTV document: fetched, parsed, stored in the Room
 * database and kept in memory.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EpgManagerTest {
    @Before
    fun startTheApp() {
        // The content providers and App.onCreate run before each test, which sets up what
        // EpgManager and VliveDatabase use here.
        startApp()
    }

    /**
     * Counted only by the XMLTV paths, not by the carousel path.
     */
    private val requests = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port, read back through server.address.port when building
     * URLs.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        val format = SimpleDateFormat("yyyyMMddHHmmss Z")
        val hour = 3600_000L
        // The current time floored to the hour, less one hour: at 10:25 this gives 09:00, so three
        // programmes run 09–10, 10–11 and 11–12 and the second is the one on air.
        val start = System.currentTimeMillis() / hour * hour - hour
        fun serve(path: String, vararg titles: String) {
            val programmes = titles.mapIndexed { i, title ->
                """<programme start="${format.format(Date(start + i * hour))}" stop="${format.format(Date(start + (i + 1) * hour))}" channel="c1">
                     <title lang="en">$title</title><desc lang="en">About $title</desc></programme>"""
            }
            val body = """<?xml version="1.0" encoding="UTF-8"?><tv><channel id="c1"><display-name>One</display-name></channel>
                ${programmes.joinToString("\n")}</tv>""".toByteArray()
            // Each path answers every request with the same body and adds one to the counter.
            createContext(path) { ex ->
                requests.incrementAndGet()
                ex.sendResponseHeaders(200, body.size.toLong())
                // Closing the body stream ends the exchange.
                ex.responseBody.use { it.write(body) }
            }
        }
        serve("/epg.xml", "Morning", "Noon", "Evening")
        serve("/one.xml", "All day")
        serve("/amp.xml", "Tom &amp; Jerry")
        // a carousel's programmes, the second without sources
        createContext("/fscarousel/getAllProgram2") { ex ->
            val sources = "[{\\\"m3u8Url\\\":\\\"http://127.0.0.1:9/p.m3u8\\\",\\\"contentType\\\":\\\"1\\\"}]"
            fun programme(id: Int, title: String, urls: String) = """{"vedioId": $id, "albumTitle": "$title", "contentType": "1",
                "startTimeC": ${start + (id - 1) * hour}, "endTimeC": ${start + id * hour}, "playUrlList": $urls}"""
            val body = """{"ret": "0", "desc": "ok", "list": [${programme(1, "Morning loop", "\"$sources\"")},
                ${programme(2, "Evening loop", "null")}]}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        // Started while the field is set, so the server listens before any test asks for a URL.
        start()
    }

    private fun channel(rawId: Int, path: String) = XyzChannel().apply {
        this.rawId = rawId
        name = "One"
        hasEPG = true
        epgSource = XyzChannel.ES_BRA1
        epgUrl = "http://127.0.0.1:${server.address.port}$path"
        recordUrl = "http://127.0.0.1/record/$rawId"
    }

    /**
     * Subscribes once, then runs the main looper up to 300 times with a 10 ms sleep between, about
     * three seconds; an error is thrown on, and no result at all ends in an AssertionError.
     */
    private fun programs(channel: XyzChannel): List<XyzProgram> {
        var result: List<XyzProgram>? = null
        EpgManager.getPrograms(channel, RuntimeEnvironment.getApplication()).subscribe({ result = it }, { throw it })
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            result?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("no programmes")
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun xmltvProgrammesAreLinkedStoredAndThenServedFromMemory() {
        val context = RuntimeEnvironment.getApplication()
        val channel = channel(501, "/epg.xml")
        val list = programs(channel)
        assertEquals(listOf("Morning", "Noon", "Evening"), list.map { it.name })
        // The programmes are chained: the middle one's last is the first and its next is the
        // third, the same objects.
        assertSame(list[0], list[1].last)
        assertSame(list[2], list[1].next)
        assertSame(channel, list[1].owner)
        assertEquals(true, list[1].isOnLive)
        // Stored under the channel's raw id 501.
        val stored = VliveDatabase.getDatabase(context)!!.epgDao().loadEpgPrograms(501, 0).blockingGet()
        assertEquals(listOf("About Morning", "About Noon", "About Evening"), stored.sortedBy { it.start }.map { it.desc })

        assertEquals(3, programs(channel).size)
        // The second call made no new request: the list came back without the network.
        assertEquals(1, requests.get())
    }

    @Test
    fun aChannelWithOneProgrammeListsIt() {
        assertEquals(listOf("All day"), programs(channel(502, "/one.xml")).map { it.name })
    }

    @Test
    fun aTitleWithAnEscapedCharacterIsKeptWhole() {
        assertEquals(listOf("Tom & Jerry"), programs(channel(503, "/amp.xml")).map { it.name })
    }

    @Test
    fun aCarouselProgrammeWithoutSourcesIsListedWithTheOthers() {
        // Sends the service requests to this server, whose getAllProgram2 context answers the
        // carousel's programme list.
        ServiceLayerTest.pointAt("http://127.0.0.1:${server.address.port}/")
        val carousel = XyzChannel().apply {
            rawId = 5; id = 301; name = "Carousel"; type = XyzChannel.TYPE_VLIVE_CHANNEL; hasEPG = true; epgSource = XyzChannel.ES_VLIVE
        }

        val listed = programs(carousel)

        assertEquals(listOf("Morning loop", "Evening loop"), listed.map { it.name })
        // The first programme has its one source; the second, whose list was null, is still listed
        // with none.
        assertEquals(listOf(1, 0), listed.map { it.urls.size })
    }
}
