/*
 * Checks that Y2Extractor turns a watch URL into stream URLs by asking a parser page, here a
 * MockWebServer whose address each test sets as a system property. The test queues HTML tables of
 * links as the parser's answers, then checks the order of the stream URLs, the path of the request
 * and the null result for a page without a table.
 */
package com.xyz.module.y2extractor

import com.xyz.base.utils.EncodeUtil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemProperties

/**
 * The parser's address is a setting, pointed at a MockWebServer on this machine.
 */
@RunWith(RobolectricTestRunner::class)
class Y2ExtractorTest {
    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        // Set after start, so the address carries the server's actual port.
        ShadowSystemProperties.override("persist.sys.findyoutube_url", server.url("/parse.php").toString())
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun page(body: String) =
        MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><body>$body</body></html>")

    @Test
    fun watchUrlBecomesTheBestStreamUrlOrNull() {
        val watch = "https://www.youtube.com/watch?v=abc"
        val base = "http://127.0.0.1:${server.port}"
        server.enqueue(page(
            "<table><tr><td><a target=\"_blank\" href=\"$base/v360\">mp4-640*360</a></td></tr>" +
                    "<tr><td><a target=\"_blank\" href=\"$base/v720\">mp4-1280*720</a></td></tr>" +
                    "<tr><td><a href=\"$base/other\">page-1*1</a></td></tr></table>"
        ))
        val result = Y2Extractor.extract(watch)
        // Expects the 1280*720 link before the 360 one, and no entry for the third link, which has
        // no target and isn't mp4.
        assertEquals(listOf("$base/v720", "$base/v360"), result?.videos?.map { it.getUrl() })
        val request = server.takeRequest()
        // The watch URL reaches the parser Base64-encoded as the url query parameter.
        assertEquals("/parse.php?url=${EncodeUtil.base64Encode(watch)}", request.path)

        server.enqueue(page("<p>no table</p>"))
        // A page without a table yields null.
        assertNull(Y2Extractor.extract(watch))
    }
}
