/*
 * Checks YesApi's registry of Retrofit services. An interface must be registered with its builders
 * before forUrl(...).create hands it out, and the same instance comes back for the same base URL.
 * An unregistered interface makes create throw IllegalStateException. Calls go through the
 * registered OkHttp client, whose requests carry Accept-Encoding "*". An error status must be
 * thrown as this package's HttpException. A request with the Yes-Retry header must be sent again
 * after a dropped connection, with one extra query parameter.
 */
package com.xyz.base.app.yesapi

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header

@RunWith(RobolectricTestRunner::class)
class YesApiTest {
    interface PingService {
        @GET("ping")
        fun ping(@Header("Yes-Retry") retry: String? = null): Call<Map<String, String>>
    }

    interface UnregisteredService {
        @GET("x")
        fun x(): Call<Map<String, String>>
    }

    private val server = MockWebServer()

    @Before
    fun setUp() {
        server.start()
        // OkHttp's own silent retry is off, so a failed connection reaches RetryableInterceptor
        YesApi.register(
            PingService::class.java, YesApi.createRetrofitBuilder(),
            YesApi.createOkHttpClientBuilder().retryOnConnectionFailure(false)
        )
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    @Test
    fun registeredServiceIsHandedOutPerBaseUrlAndCallsThroughTheClient() {
        val url = "http://127.0.0.1:${server.port}/api/"
        val service = YesApi.forUrl(url).create(PingService::class.java)
        // A repeated base URL yields the same proxy rather than a new one.
        assertSame(service, YesApi.forUrl(url).create(PingService::class.java))

        server.enqueue(MockResponse().setBody("""{"pong":"ok"}""").setHeader("Content-Type", "application/json"))
        assertEquals(mapOf("pong" to "ok"), service.ping().execute().body())
        val request = server.takeRequest()
        assertEquals("/api/ping", request.path)
        assertEquals("*", request.getHeader("Accept-Encoding"))

        try {
            YesApi.forUrl(url).create(UnregisteredService::class.java)
            fail()
        } catch (expected: IllegalStateException) {
        }
    }

    @Test
    fun errorStatusThrowsHttpExceptionAndRetryHeaderRetriesFailedConnections() {
        val service = YesApi.forUrl("http://127.0.0.1:${server.port}/").create(PingService::class.java)
        server.enqueue(MockResponse().setResponseCode(503))
        try {
            service.ping().execute()
            fail()
        } catch (e: HttpException) {
            assertEquals(503, e.code())
        }

        // The first response drops the socket after reading the request, so the call fails at the
        // connection; the Yes-Retry value "1" lets it be sent again, and the second response
        // answers that retry.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST))
        server.enqueue(MockResponse().setBody("{}").setHeader("Content-Type", "application/json"))
        assertTrue(service.ping("1").execute().isSuccessful)
        // This consumes the 503 request from the first half; the next recorded request is the
        // dropped one, sent with no query.
        server.takeRequest()
        assertEquals(0, server.takeRequest().requestUrl.querySize())
        // the retry goes to the same path with one random query parameter added
        val retried = server.takeRequest()
        assertEquals("/ping", retried.requestUrl.encodedPath())
        assertEquals(1, retried.requestUrl.querySize())
    }
}
