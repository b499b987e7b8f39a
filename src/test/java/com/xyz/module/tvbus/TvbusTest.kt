/*
 * Drives the TVBus engine through TvbusHelper and TvbusService, and also TvbusServer directly,
 * against one local backend server started for the whole class. Before each test, the network
 * layer and the tvbus auth and broker URL properties point at that server. The tests start the
 * engine, play a channel from a local URL, see an unknown channel fail and stop both play and
 * server. They also retry a refused sign-in with a fresh login and check that a listener in a dead
 * process does not keep the others from being told.
 */
package com.xyz.module.tvbus

import android.app.Application
import android.content.ComponentName
import android.os.DeadObjectException
import android.os.Looper
import android.provider.Settings
import com.xyz.base.service.ServiceInitialContentProvider
import com.xyz.base.service.ServiceLayerTest
import com.xyz.base.service.ServiceProvider
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemProperties
import stub.backend.BackendServer
import java.io.File
import java.io.FileNotFoundException
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The TVBus engine (stand-in) driven by TvbusService, through the app's local init proxy, against
 * the backend stand-in on a free port, which the settings persist.sys.tvbus_*_base_url name (the proxy's upstream).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TvbusTest {
    companion object {
        /**
         * Shared by all tests of the class: started once before them and stopped after all of
         * them.
         */
        private lateinit var server: BackendServer

        @BeforeClass
        @JvmStatic
        fun startBackend() {
            server = BackendServer.start(File("stubs/backend"), 0)
        }

        @AfterClass
        @JvmStatic
        fun stopBackend() = server.stop()
    }

    /**
     * A getter, so each use reads the application of the test that is currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startTheNetworkLayer() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        ServiceLayerTest.pointAt("http://127.0.0.1:${server.port}/")
        // override sets these properties in Robolectric's shadow, so the code reading them sees
        // the local server.
        ShadowSystemProperties.override("persist.sys.tvbus_auth_base_url", "http://127.0.0.1:${server.port}/tvbus/auth")
        ShadowSystemProperties.override("persist.sys.tvbus_mkbroker_base_url", "http://127.0.0.1:${server.port}/tvbus/mkbroker")
        Robolectric.setupContentProvider(ServiceInitialContentProvider::class.java)
    }

    /**
     * Idles and polls up to 500 times 20 ms apart, about 10 s. It returns quietly on timeout, so
     * callers assert afterwards.
     */
    private fun idleUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    /**
     * Signs in through the service layer and blocks for the first result, which holds the user id
     * and the token.
     */
    private fun login() = ServiceProvider.getAuthService().login("ezlive").blockingFirst().result

    @Test
    fun theServiceStartsTheEnginePlaysAChannelFromItsLocalUrlAndStops() {
        val binder = Robolectric.buildService(TvbusService::class.java).create().get().onBind(android.content.Intent())
        // Binding to TvbusService now returns this in-process binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, TvbusService::class.java), binder)
        TvbusHelper.bindService(app)

        val started = CopyOnWriteArrayList<Int>()
        val stats = CopyOnWriteArrayList<Int>()
        val account = login()
        // Two retries and a 10 s timeout. started collects each onStarted index, and stats
        // collects each failTime.
        TvbusHelper.startServer("ezlive", "${account.userId}", account.token, retry = 2, timeout = 10000,
            listener = object : TvbusHelper.ServerListener() {
                override fun onStarted(index: Int) { started.add(index) }
                override fun onStats(index: Int, failTime: Int, failCount: Int, wasteTime: Int, costTime: Int) {
                    stats.add(failTime) // the auth result
                }
            })
        idleUntil { stats.isNotEmpty() }
        assertEquals(listOf(1), started)
        // One start with index 1, and an auth result of 0.
        assertEquals(listOf(0), stats)

        var played: Pair<String, Int>? = null
        TvbusHelper.startPlay("tvbus://music201", 10000, { url, status -> played = url to status }, null, null)
        idleUntil { played != null }
        val (local, status) = played!!
        assertEquals(0, status)
        assertTrue(local.startsWith("http://127.0.0.1:"))
        // The local URL serves the same bytes as the media file on disk.
        assertArrayEquals(File("stubs/backend/media/tone-660.wav").readBytes(), URL(local).readBytes())

        // a channel the broker doesn't know ends in an error
        var error: Int? = null
        TvbusHelper.startPlay("tvbus://nothing", 10000, null, null) { current, _ -> error = current }
        idleUntil { error != null }
        assertNotEquals(0, error)

        TvbusHelper.stopPlay()
        // After stopPlay the local URL must answer 404, which HttpURLConnection reports as
        // FileNotFoundException.
        idleUntil { runCatching { URL(local).readBytes() }.exceptionOrNull() is FileNotFoundException }
        assertTrue(runCatching { URL(local).readBytes() }.exceptionOrNull() is FileNotFoundException)
        TvbusHelper.stopServer()
        idleUntil { !TvbusHelper.isRunning() }
        assertTrue(!TvbusHelper.isRunning())
    }

    @Test
    fun aRefusedSignInIsRetriedWithAFreshLogin() {
        val auth = CopyOnWriteArrayList<Int>()
        val attempts = CopyOnWriteArrayList<Int>()
        val tvbus = TvbusServer(app)
        tvbus.setProxyEnabled(false) // straight to the upstream the settings name
        // A valid user id with a token the upstream rejects, so the first sign-in fails.
        tvbus.setCredentials("ezlive", "${login().userId}", "not-a-token")
        tvbus.setMaxRetries(3)
        tvbus.setTimeoutMs(10000)
        tvbus.startServer(object : IStartListener.Stub() {
            override fun onStartInfo(state: Int, target: Int, username: String?, password: String?) {
                attempts.add(state)
            }

            override fun onProgressInfo(state: Int, target: Int, portal: Int, buffer: Int, speed: Int, elapsedTime: Int,
                                        username: String?, password: String?) {
                auth.add(portal)
            }

            override fun onTimeUpdate(state: Int, target: Int, time: Long, username: String?, password: String?) {}
        })
        // the setting's address first, then the resource's (127.0.0.1:8088, not served here), then the setting's again
        idleUntil { auth.size == 3 }
        // onStartInfo reports the attempt number, 1 to 3. The portal value of onProgressInfo
        // carries each attempt's auth result: non-zero for the refused first attempt and 0 for the
        // third, after a fresh login.
        assertEquals(listOf(1, 2, 3), attempts)
        assertNotEquals(0, auth[0])
        assertEquals(0, auth[2])
        // Waits for the engine to run before stopping it, then waits until its flag clears.
        idleUntil { tvbus.isRunningFlag }
        tvbus.stopServer()
        idleUntil { !tvbus.isRunningFlag }
    }

    @Test
    fun aListenerWhoseProcessIsGoneKeepsNoOtherFromTheServersNews() {
        val service = Robolectric.buildService(TvbusService::class.java).create().get()
        val starts = CopyOnWriteArrayList<Int>()
        fun listener(onStart: (Int) -> Unit) = object : IStartListener.Stub() {
            override fun onStartInfo(state: Int, target: Int, username: String?, password: String?) = onStart(state)
            override fun onProgressInfo(state: Int, target: Int, portal: Int, buffer: Int, speed: Int, elapsedTime: Int,
                                        username: String?, password: String?) {}
            override fun onTimeUpdate(state: Int, target: Int, time: Long, username: String?, password: String?) {}
        }
        val news = service.SL()
        // The first listener throws DeadObjectException, as a binder call into a dead process
        // does, and the second listener must still get the state.
        news.addListener(listener { throw DeadObjectException() })
        news.addListener(listener { starts.add(it) })

        news.onStartInfo(1, 3, "7", "token")

        // Only the second listener's start state, 1, is recorded.
        assertEquals(listOf(1), starts)
    }
}
