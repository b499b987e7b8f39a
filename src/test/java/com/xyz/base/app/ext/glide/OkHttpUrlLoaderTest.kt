/*
 * Checks the Glide OkHttpUrlLoader in two ways: the app's Glide module must register it for
 * GlideUrl models, and its fetcher must stream a MockWebServer response through OkHttp. load
 * builds the loader's LoadData for a URL carrying a custom header. It turns the fetcher's callback
 * into a future that completes with either the body text or the failure exception, so each test
 * can block with a timeout. A 404 response must surface as Glide's HttpException carrying the
 * status code.
 */
package com.xyz.base.app.ext.glide

import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.InputStream
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OkHttpUrlLoaderTest {
    /**
     * The server starts at construction, so its port is known when load builds URLs; tearDown
     * shuts it down after each test.
     */
    private val server = MockWebServer().apply { start() }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun load(path: String): CompletableFuture<Any> {
        val model = GlideUrl(
            "http://127.0.0.1:${server.port}$path",
            LazyHeaders.Builder().addHeader("X-Token", "t1").build()
        )
        // buildLoadData must return non-null for a GlideUrl; the size and options are passed, but
        // the assertions depend only on the fetched bytes.
        val loadData = OkHttpUrlLoader(OkHttpClient()).buildLoadData(model, 10, 10, Options())!!
        val result = CompletableFuture<Any>()
        loadData.fetcher.loadData(Priority.NORMAL, object : DataFetcher.DataCallback<InputStream> {
            override fun onDataReady(data: InputStream?) {
                // The body is read and decoded as UTF-8 inside the callback, so the future holds
                // text the test can compare.
                result.complete(data!!.readBytes().toString(Charsets.UTF_8))
            }

            override fun onLoadFailed(e: Exception) {
                result.complete(e)
            }
        })
        return result
    }

    @Test
    fun glideTakesTheLoaderThatTheAppsModuleRegisters() {
        val loaders = Glide.get(RuntimeEnvironment.getApplication()).registry
            .getModelLoaders(GlideUrl("http://127.0.0.1/a.png"))
        // any() is used because the registry can list other loaders for GlideUrl alongside this
        // one.
        assertTrue(loaders.any { it is OkHttpUrlLoader })
    }

    @Test
    fun loadsImageBytesThroughOkHttpWithTheModelHeaders() {
        server.enqueue(MockResponse().setBody("PNGDATA"))
        assertEquals("PNGDATA", load("/a.png").get(5, TimeUnit.SECONDS))
        // The recorded request carries the LazyHeaders entry, so model headers are copied onto the
        // OkHttp request.
        assertEquals("t1", server.takeRequest().getHeader("X-Token"))
    }

    @Test
    fun failedStatusIsReportedAsHttpException() {
        server.enqueue(MockResponse().setResponseCode(404))
        val error = load("/missing.png").get(5, TimeUnit.SECONDS) as HttpException
        assertEquals(404, error.statusCode)
    }
}
