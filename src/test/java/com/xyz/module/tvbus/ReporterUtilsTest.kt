/*
 * Checks that ReporterUtils turns playback events into reporter rows. Against a local backend it
 * reports skip, error, typed, play and seek events, then reads the reporter database level by
 * level. It checks each row's business data and whether the row is sent at once, and a play event
 * with an old timestamp is expected to leave no row.
 */
package com.xyz.module.tvbus

import android.app.Application
import android.provider.Settings
import com.xyz.base.reporter.action.ReporterManager
import com.xyz.base.reporter.base.Configuration
import com.xyz.base.reporter.utils.TimeUtils
import com.xyz.base.service.ServiceInitialContentProvider
import com.xyz.base.service.ServiceLayerTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stub.backend.BackendServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReporterUtilsTest {

    @Test
    fun playbackEventsBecomeReporterEventsOfTheirLevel() {
        val app = RuntimeEnvironment.getApplication()
        // Port 0 gives a free port, and the finally block stops the server whatever the assertions
        // do.
        val server = BackendServer.start(File("stubs/backend"), 0)
        try {
            Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
            ServiceLayerTest.pointAt("http://127.0.0.1:${server.port}/")
            Robolectric.setupContentProvider(ServiceInitialContentProvider::class.java)
            ReporterManager.init(Configuration.Builder(app).build())
            ReporterManager.monitor()

            // One timestamp for all events, so the query up to t + 1 includes every row stamped t.
            val t = System.currentTimeMillis()
            // Skip's data 101|5 is expected to come out as 7|101|5, and seek's 101|30 as 4|101|30.
            ReporterUtils.reportSkip(app, 0, t, "101|5", "ext")
            ReporterUtils.reportError(app, 1, t, "101|-203", "")
            ReporterUtils.reportTyped(app, 3, t, "2|101|raw", "")
            ReporterUtils.reportPlay(app, 0, TimeUtils.parseToMillis("2019.07.31", "yyyy.MM.dd"), "too old")
            ReporterUtils.reportSeek(app, 0, t, "101|30", "")
            fun rows(level: Int) = ReporterManager.appDB.eventInfoDao().queryEventInfosByTime(0, t + 1, level).blockingGet()
            // Rows are written asynchronously, so this checks up to 100 times 20 ms apart, about 2
            // s, until there are two basic rows and one row each of status and detail.
            repeat(100) { if (rows(2).size < 2 || rows(3).isEmpty() || rows(4).isEmpty()) Thread.sleep(20) }

            // level 0 is basic (2), 1 status (3), 2 and 3 detail (4); the action code leads the data
            assertEquals(setOf("7|101|5", "4|101|30"), rows(2).map { it.businessData }.toSet())
            assertEquals(listOf("1|101|-203"), rows(3).map { it.businessData })
            assertEquals(listOf("2|101|raw"), rows(4).map { it.businessData })
            // a seek goes out at once, the others with the next batch
            assertTrue(rows(2).single { it.businessData.startsWith("4|") }.realTimeSend)
            assertTrue(!rows(2).single { it.businessData.startsWith("7|") }.realTimeSend)
        } finally {
            server.stop()
        }
    }
}
