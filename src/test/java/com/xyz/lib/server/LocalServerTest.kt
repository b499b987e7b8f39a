/*
 * Checks LocalServerManager, a NanoHTTPD-based server on 127.0.0.1. A registered RequestHandler
 * answers the URIs it knows and returns null for the rest. /hc answers Check Fine, unknown paths
 * get 404, and the health state reaches GOOD. get returns the status code with the body, read from
 * the error stream for codes 400 and above.
 */
package com.xyz.lib.server

import fi.iki.elonen.NanoHTTPD
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class LocalServerTest {

    private fun get(path: String): Pair<Int, String> {
        val connection = URL("http://127.0.0.1:${LocalServerManager.getPort()}$path").openConnection() as HttpURLConnection
        return try {
            val code = connection.responseCode
            // HttpURLConnection throws when inputStream is read for an error code, so errorStream
            // is read instead, and a null stream gives an empty body.
            code to ((if (code < 400) connection.inputStream else connection.errorStream)?.readBytes()?.toString(Charsets.UTF_8) ?: "")
        } finally {
            connection.disconnect()
        }
    }

    @Test
    fun servesRequestHandlersOnThisMachineAndReportsHealth() {
        LocalServerManager.addRequestHandler(object : LocalServer.RequestHandler {
            override fun handle(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response? =
                if (session.uri == "/echo") NanoHTTPD.newFixedLengthResponse("echo:" + session.parms["q"]) else null
        })
        LocalServerManager.ensureRunning()
        assertTrue(LocalServerManager.isRunning())

        assertEquals(200 to "Check Fine", get("/hc"))
        assertEquals(200 to "echo:1", get("/echo?q=1"))
        // no handler answers: NanoHTTPD's own 404
        assertEquals(404, get("/nothing").first)

        val deadline = System.currentTimeMillis() + 5000
        // The test polls every 50 ms for up to 5 s, since the health state is not yet GOOD right
        // after start-up.
        while (LocalServerManager.getHealthState() != HealthChecker.HealthState.GOOD && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
        }
        assertEquals(HealthChecker.HealthState.GOOD, LocalServerManager.getHealthState())
    }
}
