/*
 * Runs the app's network layer under Robolectric against a BackendServer that serves the
 * stubs/backend directory on a free local port, started once for the class and stopped after all
 * tests. Before each test, pointAt clears GoodEggChecker's weak context, sets every service's
 * base-URL system property to that server and empties UrlManager's cached URL lists. Then
 * ServiceInitialContentProvider is set up, so the services register on that URL. Tests call
 * ServiceProvider's services through blocking Rx calls, and several call login() first to get a
 * token, a user id and the server time. Other tests use their own servers, or a port nobody
 * listens on, to reach failures, retries and caches.
 */
package com.xyz.base.service

import android.app.Application
import android.content.Context
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import com.xyz.base.app.svc.GoodEggChecker
import com.xyz.base.service.auth.api.AuthServiceInner
import com.xyz.base.service.auth.api.ServerTimeHolder
import com.xyz.base.service.gcpspeech.bean.SpeechBody
import com.xyz.base.service.svc.BadResponseException
import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.service.vod.DispatchResultCacheRx
import com.xyz.base.utils.DeviceUtil
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties
import stub.backend.BackendServer
import java.io.File
import java.lang.ref.WeakReference
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.nio.file.Files
import java.util.Base64

/**
 * The network layer as the app starts it (ServiceInitialContentProvider), against the backend
 * stand-in (stubs/backend) on this machine, behind the device allow-list.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServiceLayerTest {
    companion object {
        /**
         * Set in startBackend before any test runs; the url getter reads server.port, so touching
         * it earlier throws.
         */
        private lateinit var server: BackendServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            // Port 0 lets the system pick a free port, which is read back through server.port.
            server = BackendServer.start(File("stubs/backend"), 0)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = server.stop()

        /**
         * Points every service at the URL, and lets UrlManager read its settings again. The test
         * begins behind the device allow-list (which another test may have started).
         */
        fun pointAt(url: String) {
            // Reflection sets the static weakContext to a WeakReference holding null, dropping
            // whatever context an earlier test left in it.
            GoodEggChecker::class.java.getDeclaredField("weakContext").apply { isAccessible = true }
                .set(null, WeakReference<Context>(null))
            // One property per service name, for example persist.sys.auth_base_url, and every one
            // gets the same URL, so all services talk to one server.
            for (name in listOf("auth", "live", "epg", "product", "app", "ip_api", "vlive", "reporter", "speech")) {
                ShadowSystemProperties.override("persist.sys.${name}_base_url", url)
            }
            // UrlManager keeps each service's URL list for the process (tests share it)
            @Suppress("UNCHECKED_CAST")
            (UrlManager::class.java.getDeclaredField("baseUrls\$delegate").apply { isAccessible = true }
                .get(null) as Lazy<MutableMap<*, *>>).value.clear()
        }
    }

    /**
     * A getter rather than a stored value, so it reads the port at call time; the trailing slash
     * makes it the exact string UrlManager.getFirstUrl is compared with.
     */
    private val url get() = "http://127.0.0.1:${server.port}/"

    @Before
    fun startTheNetworkLayer() {
        // a device has an id (Robolectric's has none)
        Settings.Secure.putString(RuntimeEnvironment.getApplication().contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // pointAt runs before the provider is set up, so the provider's start-up finds the
        // overridden properties and an empty URL cache.
        pointAt(url)
        Robolectric.setupContentProvider(ServiceInitialContentProvider::class.java)
    }

    /**
     * Signs in with ezlive and blocks for the first emission; the result carries the token and
     * user id that later calls need.
     */
    private fun login() = ServiceProvider.getAuthService().login("ezlive").blockingFirst()

    @Test
    fun startUpRegistersTheServicesOnTheConfiguredUrls() {
        assertEquals(url, UrlManager.getFirstUrl(AuthServiceInner::class.java))
        assertNotNull(SvcSecInstance.getSvcSec())
        val ip = ServiceProvider.getLocateService().getIpInfo().blockingFirst()
        assertEquals("127.0.0.1", ip.query)
        assertEquals("Localhost", ip.city)
    }

    @Test
    fun signInGrantsNoProductTimeAndTheLiveServiceAnswersPageByPage() {
        val login = login()
        // the entitlement stays with the app's own check: no product has days left
        assertTrue(login.result.validDays!!.isNotEmpty())
        // The list must be non-empty first, because all() on an empty list would pass without
        // checking anything.
        assertTrue(login.result.validDays!!.all { it.validDays == 0 })
        // Login also fills ServerTimeHolder, which the dispatch test depends on.
        assertNotNull(ServerTimeHolder.getServerTime())
        val token = login.result.token
        val live = ServiceProvider.getLiveService()
        val categories = live.getCategories(token, login.result.userId, "ezlive").blockingFirst().result
        assertEquals(listOf("news", "music"), categories.map { it.typeCode })
        val page = live.getChannels(token, login.result.userId, "news", "ezlive", 2, 1, "tag").blockingFirst().result
        assertEquals(listOf(102), page.pageContent.map { it.id })
        val epg = ServiceProvider.getEpgService().getEpg(token, login.result.userId, "ezlive", "101").blockingFirst().result
        assertEquals(listOf("Night news", "Morning news", "Afternoon and evening news"), epg.map { it.title })
        // Two consecutive programmes start 8 hours apart: 8 * 3600 = 28800 in startTime units,
        // which are seconds.
        assertEquals(8 * 3600, epg[1].startTime - epg[0].startTime)
    }

    @Test
    fun everyActivationCodeIsRefused() {
        // The refusal arrives as a BadResponseException, not as a normal answer, and its retCode
        // holds the server's code.
        val refused = assertThrows(BadResponseException::class.java) {
            ServiceProvider.getAuthService().register("12345678").blockingFirst()
        }
        assertEquals("E100804", refused.retCode)
    }

    @Test
    fun theOtherEndpointsComeBackAsTheirBeans() {
        login()
        assertEquals("N000000", ServiceProvider.getAuthService().online().blockingFirst().code)
        // Only the first live product is checked, and its extendData must contain the key
        // tvbus_doh_list.
        assertTrue(ServiceProvider.getProductService().getProducts("live").blockingFirst().result[0].extendData.contains("tvbus_doh_list"))
        val apps = ServiceProvider.getAppService().getAppListByBundleId("com.callara.vlive", "com.callara.vlive").blockingFirst().data.result
        assertEquals("2", apps.single().version.versionCode)
        assertEquals("${url}files/vlive-1.1.apk", apps.single().version.versionUrl)
        // A hex MD5 digest is 32 characters long.
        assertEquals(32, apps.single().version.mD5!!.length)
        // An unknown bundle id gives an empty result list, not an error.
        assertTrue(ServiceProvider.getAppService().getAppListByBundleId("no.such.app").blockingFirst().data.result.isEmpty())
        assertEquals(300, ServiceProvider.getReporterService().postData("1,2,3").blockingFirst().result.intervalLength)
        assertEquals(2, ServiceProvider.getVLiveService().getAllPrograms(301).blockingFirst().list!!.size)
        assertEquals("${url}media/help.png", ServiceProvider.getAuthService().fetchHelpConfig("banned", "ezlive").blockingFirst().result.single().data)
        assertEquals("104", ServiceProvider.getEpgService().getScreens().blockingFirst().result.single().c)
        assertNotNull(ServiceProvider.getSpeechService().recognize("key", SpeechBody()).blockingFirst())
    }

    @Test
    fun badAnswersTurnIntoTheirExceptions() {
        var answer = ""
        // A plain JDK HttpServer on a free port answers any path with status 200 and the current
        // value of answer, so each step below only has to reassign answer.
        val fake = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val bytes = answer.toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            // This overload builds an auth service aimed straight at the fake server instead of
            // the configured URLs.
            val auth = ServiceProvider.getAuthService("http://127.0.0.1:${fake.address.port}/", 0)
            fun failure() = assertThrows(BadResponseException::class.java) { auth.login("ezlive").blockingFirst() }.retCode
            // sealed Base64-encodes its text; each body below is a device serial, a newline, then
            // JSON with code, tag and result.
            fun sealed(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
            val sn = DeviceUtil.getDeviceSn(RuntimeEnvironment.getApplication())
            // Three bad bodies and their codes: text that is not Base64 gives E200003, a body for
            // another device gives E200002, and this device's serial with a foreign tag gives
            // E200003 again.
            answer = "not base64 at all"
            assertEquals("E200003", failure())
            answer = sealed("another-device\n{\"code\":\"N000000\",\"tag\":\"${SvcSecInstance.getTag()}\",\"result\":{}}")
            assertEquals("E200002", failure())
            answer = sealed("$sn\n{\"code\":\"N000000\",\"tag\":\"someone else\",\"result\":{}}")
            assertEquals("E200003", failure())
        } finally {
            fake.stop(0)
        }
    }

    @Test
    fun cachedServicesAnswerFromTheCacheWhenTheNetworkIsGone() {
        val fresh = ServiceProvider.getLocateService().getIpInfo().blockingFirst()
        // A socket is bound to port 0 and closed at once, which yields a local port where
        // connections are refused.
        val gone = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        // the answer is saved in the background: ask until it is there
        val cached = (1..50).firstNotNullOfOrNull {
            // Up to 50 tries, 50 ms apart, about 2.5 s in all: a failed call becomes null and
            // sleeps, and the first success ends the search.
            runCatching { ServiceProvider.getLocateService(gone, 0).getIpInfo().blockingFirst() }.getOrNull()
                ?: null.also { Thread.sleep(50) }
        }
        // If every try failed, cached is null, so the city comparison fails.
        assertEquals(fresh.city, cached?.city)
        // a service without a cache strategy goes to the network
        assertThrows(Exception::class.java) { ServiceProvider.getAuthService(gone, 0).login("ezlive").blockingFirst() }
    }

    @Test
    fun aFailedCallMovesOnFromTheSettingToTheNextUrl() {
        val gone = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        // Only the auth property is changed, so gone becomes the auth service's first URL while
        // the resource URL stays second.
        ShadowSystemProperties.override("persist.sys.auth_base_url", gone)
        assertEquals(gone, UrlManager.getFirstUrl(AuthServiceInner::class.java))
        // Two URLs in all: the property's and the first entry of R.array.auth_base_url.
        assertEquals(2, UrlManager.getUrlCount(AuthServiceInner::class.java))
        // the next one is the resource's URL: a backend there answers the retried call
        val next = URL(RuntimeEnvironment.getApplication().resources.getStringArray(R.array.auth_base_url)[0])
        val backend = BackendServer.start(File("stubs/backend"), next.port)
        try {
            assertEquals("N000000", login().code)
            // After the retry succeeds, the working URL has moved to the front for the auth
            // service.
            assertEquals(next.toString(), UrlManager.getFirstUrl(AuthServiceInner::class.java))
        } finally {
            backend.stop()
        }
    }

    @Test
    fun dispatchedUrlsComeFromTheTokenCacheUntilTheTokenExpires() {
        login() // the server time, which the token expiry is read against
        // The data is copied to a temporary directory, so dispatch.json can be rewritten without
        // touching stubs/backend.
        val data = Files.createTempDirectory("backend").toFile()
        File("stubs/backend").copyRecursively(data, overwrite = true)
        val dispatch = File(data, "dispatch.json")
        // Rewrites dispatch.json with a token lifetime in seconds and a host list; the steps below
        // rely on the server seeing each rewrite.
        fun hosts(seconds: Int, vararg hosts: String) =
            dispatch.writeText("""{"tokenSeconds": $seconds, "hosts": [${hosts.joinToString { "\"$it\"" }}], "domains": []}""")
        val vod = BackendServer.start(data, 0)
        try {
            pointAt("http://127.0.0.1:${vod.port}/")
            fun resolve(name: String) = DispatchResultCacheRx.rxDispatchResult("http://127.0.0.1:${vod.port}/media/$name").blockingFirst()
            hosts(3600, "127.0.0.1")
            val first = resolve("a.wav")
            assertTrue(first.single().startsWith("http://127.0.0.1:${vod.port}/media/a.wav?token="))
            // With 3600 s tokens, a.wav still returns its cached one-host answer although a second
            // host now exists, while the new name b.wav is fetched fresh and gets both hosts.
            hosts(3600, "127.0.0.1", "127.0.0.2")
            assertEquals(first, resolve("a.wav"))
            assertEquals(2, resolve("b.wav").size)
            // A lifetime of -10 s means the token has already expired against the server time, so
            // c.wav is fetched anew on each call: 2 hosts, then 1 after the list shrinks.
            hosts(-10, "127.0.0.1", "127.0.0.2")
            assertEquals(2, resolve("c.wav").size)
            hosts(-10, "127.0.0.1")
            assertEquals(1, resolve("c.wav").size)
        } finally {
            vod.stop()
        }
    }
}
