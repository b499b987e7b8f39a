/*
 * Stores live event records in an in-memory database and checks the time getErrorTimeByType sums
 * for a window of record times. Records from 2000 to 2400 fall inside the 1000..5000 window and
 * the one at 9000 does not. Of those inside, play, seek, abort and skip add 300 + 200 + 50 + 25 =
 * 575, and the 1000 of the switch record is not counted.
 */
package com.callara.vlive.reporter

import androidx.room.Room
import com.xyz.base.reporter.action.ReporterManager.AppType
import com.xyz.base.reporter.data.EventInfoModel
import com.xyz.base.reporter.db.AppDatabase
import com.xyz.base.reporter.model.EventInfoEntity
import com.xyz.module.tvbus.ReporterUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The heartbeat's error and interaction time: the durations of the live records stored since the
 * last heartbeat, summed by record type.
 */
@RunWith(RobolectricTestRunner::class)
class HeartbeatTimeTest {
    /**
     * Under Robolectric the test runs on the main looper's thread and blocks on each query, so
     * Room has to allow main-thread queries.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
        .allowMainThreadQueries().build()
    private val model = EventInfoModel()

    /**
     * The time is given twice as at. The data puts the record type first and the duration last,
     * separated by bars.
     */
    private fun record(at: Long, data: String) = model.addEventInfo(db, EventInfoEntity(
        ReporterUtils.typeBasic, "mac", "sn", at, "pkg", "1", "en", "t", at, "hw", "sw", data, "")).blockingFirst()

    @Test
    fun liveRecordsInTheWindowAreSummedByType() {
        record(2000, "${ReporterUtils.typePlay}|s|e|300")
        record(2100, "${ReporterUtils.typeSeek}|s|e|200")
        record(2200, "${ReporterUtils.typeAbort}|s|50")
        record(2300, "${ReporterUtils.typeSkip}|s|25")
        record(2400, "${ReporterUtils.typeSwitch}|s|e|1000")
        record(9000, "${ReporterUtils.typePlay}|s|e|4000")

        assertEquals(575L, HeardBeatErrorTimeCallBackIml.getErrorTimeByType(model, db, 1000, 5000, AppType.LIVE).blockingFirst())
        // no earlier heartbeat: nothing is counted
        assertEquals(0L, HeardBeatErrorTimeCallBackIml.getErrorTimeByType(model, db, 0, 5000, AppType.LIVE).blockingFirst())
    }
}
