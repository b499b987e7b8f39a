/*
 * Checks ReporterManager's event storage and upload strategies against a local backend server
 * whose printed "report: " lines are captured from System.out. start initialises the manager with
 * a strategy, begins monitoring, stores two device events and waits until the DAO counts both.
 * Each test then triggers uploading through an activity launch, the daily alarm's service, a full
 * batch, the heartbeat or a direct call. It checks what was printed and what is left stored.
 * refuseWhile swaps the backend for a server that fails every call, to show failed uploads keep
 * their events.
 */
package com.xyz.base.reporter

import android.app.Activity
import android.app.AlarmManager
import android.app.Application
import android.content.Context
import android.os.Looper
import android.provider.Settings
import com.xyz.base.reporter.action.ReporterManager
import com.xyz.base.reporter.base.Configuration
import com.xyz.base.reporter.command.UploadStrategy
import com.xyz.base.reporter.service.TimedService
import com.xyz.base.service.ServiceInitialContentProvider
import com.xyz.base.service.ServiceLayerTest
import com.sun.net.httpserver.HttpServer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.backend.BackendServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.TimeUnit

/** Events are stored in the reporter's database and uploaded to the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReporterManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The real System.out is kept so tearDown can restore it once printed no longer needs to
     * capture output.
     */
    private val out = System.out
    private val printed = ByteArrayOutputStream()
    /**
     * lateinit and var because refuseWhile stops the backend and starts a new one on the same
     * port.
     */
    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        // the backend stand-in prints each report it receives
        System.setOut(PrintStream(printed, true))
        // Port 0 picks a free port; refuseWhile later reuses the port actually chosen.
        server = BackendServer.start(File("stubs/backend"), 0)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        ServiceLayerTest.pointAt("http://127.0.0.1:${server.port}/")
        // The provider is set up after pointAt, so the service layer starts with the local
        // backend's URL.
        Robolectric.setupContentProvider(ServiceInitialContentProvider::class.java)
    }

    @After
    fun tearDown() {
        // Ending the live heartbeat stops its beats, so none reports into the next test.
        ReporterManager.endHB(ReporterManager.AppType.LIVE, null)
        server.stop()
        System.setOut(out)
    }

    private fun start(strategy: UploadStrategy, batchSize: Int = 50) {
        ReporterManager.init(Configuration.Builder(app).apply { uploadStrategy = strategy; this.batchSize = batchSize }.build())
        ReporterManager.monitor()
        ReporterManager.reportDeviceEvent(app, "E100086", "120")
        ReporterManager.reportDeviceEvent(app, "E100087", "130")
        // Storing happens off the calling thread, so start waits until both rows exist before any
        // upload is triggered.
        waitFor { storedCount() == 2 }
    }

    private fun storedCount() = ReporterManager.appDB.eventInfoDao().getCount().blockingFirst()

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        // waitFor returns silently at the deadline; the assertions after it report any failure.
        while (!condition() && System.currentTimeMillis() < deadline) Thread.sleep(50)
    }

    /**
     * Only the lines the backend prints for received reports count; any other output on System.out
     * is ignored.
     */
    private fun reports() = printed.toString().lines().filter { it.startsWith("report: ") }

    @Test
    fun theAppLaunchUploadsTheStoredEventsAndDeletesThem() {
        start(UploadStrategy.APP_LAUNCH)
        assertTrue(reports().isEmpty())

        // Creating and starting an activity is the launch that sets off the upload under
        // APP_LAUNCH.
        Robolectric.buildActivity(Activity::class.java).create().start()
        waitFor { storedCount() == 0 }

        assertEquals(0, storedCount())
        val batch = reports().single()
        // device events (type 6) with their business data, newest first
        assertTrue(batch, batch.contains(Regex("""^report: \["6,.*,E100087,130","6,.*,E100086,120"]$""")))
    }

    @Test
    fun theHeartbeatReportsItsWindowAndTakesTheIntervalTheServerHandsBack() {
        val clock = TestScheduler()
        // Routing the computation scheduler to a TestScheduler lets the heartbeat's minutes pass
        // at once; the finally block restores the real schedulers.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            // monitoring starts the heartbeat of the configured app type (live)
            start(UploadStrategy.INSTANT)
            Thread.sleep(500) // the beat's timer is set up on an io thread
            // the first beat after retryCount (3) minutes: TV heartbeat (type 5), live (2), the seconds
            // of the window (real time since init), no error time
            clock.advanceTimeBy(3, TimeUnit.MINUTES)
            // Each pass idles the main looper so work posted there can run until a nonzero
            // interval is set.
            waitFor {
                shadowOf(Looper.getMainLooper()).idle()
                ReporterManager.heartBeatInterval.get() != 0
            }

            assertTrue(reports().toString(), reports().single().matches(Regex("""^report: 5,.*,2\|[0-9]+\|0$""")))
            assertEquals("reporter.json's interval", 300, ReporterManager.heartBeatInterval.get())
        } finally {
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun theDailyAlarmStartsTheTimedServiceWhichUploads() {
        start(UploadStrategy.TIMED_TASK)
        // TIMED_TASK schedules an alarm whose PendingIntent targets TimedService; the test reads
        // that intent instead of waiting for the alarm to fire.
        val alarm = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).nextScheduledAlarm
        val intent = shadowOf(alarm!!.operation).savedIntent
        assertEquals(TimedService::class.java.name, intent.component!!.className)

        // Starting the service with the alarm's own intent runs the path the alarm would trigger.
        Robolectric.buildService(TimedService::class.java, intent).create().startCommand(0, 1)
        waitFor { storedCount() == 0 }

        assertEquals(0, storedCount())
        assertEquals(1, reports().size)
    }

    @Test
    fun theBatchStrategyUploadsOnceTheBatchIsFullEvenAfterAnUploadOfAnEmptyWindow() {
        ReporterManager.init(Configuration.Builder(app).apply { uploadStrategy = UploadStrategy.BATCH; batchSize = 2 }.build())
        ReporterManager.monitor()
        // An upload with nothing stored runs first, and it must end before the events arrive; the
        // full batch of two must still be uploaded afterwards.
        ReporterManager.uploadDataToServer()
        waitFor { ReporterManager.uploadingCount.get() == 0 }

        ReporterManager.reportDeviceEvent(app, "E100086", "120")
        ReporterManager.reportDeviceEvent(app, "E100087", "130")
        waitFor { storedCount() == 0 }

        assertEquals(0, storedCount())
        assertEquals(1, reports().size)
    }

    @Test
    fun aFullBatchLeavesTheRestOfItsWindowForTheNextUpload() {
        // With batchSize 1 each upload sends only one of the two stored events.
        start(UploadStrategy.INSTANT, batchSize = 1)
        ReporterManager.uploadDataToServer()
        waitFor { ReporterManager.uploadingCount.get() == 0 }
        assertEquals(1, storedCount())

        ReporterManager.uploadDataToServer()
        waitFor { storedCount() == 0 }

        // Sorted, the two reports cover each code once, so no event was sent twice or lost.
        assertEquals(listOf("E100086", "E100087"), reports().map { Regex("E10008[67]").find(it)!!.value }.sorted())
    }

    /** Stands in for the backend on its port, refusing every call, until the backend is back. */
    private fun refuseWhile(block: (AtomicInteger) -> Unit) {
        // The port is read before stop so both the refusing server and the restarted backend use
        // it, and the manager's configured URL stays valid.
        val port = server.port
        server.stop()
        val refused = AtomicInteger()
        val refusing = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            // Each call is counted and answered 500 with no body (length -1), so tests can see
            // that an upload was tried and failed.
            createContext("/") { ex -> refused.incrementAndGet(); ex.sendResponseHeaders(500, -1); ex.close() }
            start()
        }
        block(refused)
        refusing.stop(0)
        server = BackendServer.start(File("stubs/backend"), port)
    }

    @Test
    fun aFailedUploadKeepsItsEventsForTheNextOne() {
        start(UploadStrategy.INSTANT)
        refuseWhile {
            ReporterManager.uploadDataToServer()
            waitFor { ReporterManager.uploadingCount.get() == 0 }
        }

        // The refused upload left both events stored, so this upload sends them in one report.
        ReporterManager.uploadDataToServer()
        waitFor { storedCount() == 0 }

        assertEquals(0, storedCount())
        assertEquals(1, reports().size)
    }

    @Test
    fun aFailedRealTimeUploadDoesNotStopTheNextOnes() {
        start(UploadStrategy.INSTANT)
        refuseWhile { refused ->
            // sent 2 s after it is stored, and tried again 1 s apart until the tries run out
            ReporterManager.reportDeviceEvent(app, "E100088", "140", isNonScene = false)
            waitFor { refused.get() > 0 }
            var seen = -1
            // The loop ends once no new refusal arrives within 2.5 s, longer than the 1 s retry
            // spacing, which means the retries have run out.
            while (refused.get() != seen) {
                seen = refused.get()
                Thread.sleep(2500)
            }
        }

        // A later real-time event, sent after the earlier one's retries ran out, must still go
        // through.
        ReporterManager.reportDeviceEvent(app, "E100089", "150", isNonScene = false)
        waitFor { reports().isNotEmpty() }

        // One report holding both codes in either order: the failed event stayed stored and went
        // out along with the next one.
        assertTrue(reports().toString(), reports().single().contains(Regex("E100088.*E100089|E100089.*E100088")))
    }
}
