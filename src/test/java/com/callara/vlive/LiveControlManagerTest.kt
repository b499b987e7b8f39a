/*
 * Checks the airing schedule that LiveControlManager reads from the disk cache when the app
 * starts. It starts from a cached RESULT that holds two screens. It decides which channels are in
 * schedule and which image each plays. Then it advances the main looper's clock to fire the timers
 * that tell listeners when each window opens and closes.
 */
package com.callara.vlive

import android.app.Application
import com.callara.vlive.app.startApp
import android.os.Looper
import com.callara.vlive.bean.XyzChannel
import com.xyz.base.service.live.bean.ScreenBean
import com.xyz.base.service.svc.RESULT
import com.xyz.base.utils.diskcache.EzCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The airing schedule read from the cache at the start: which channel is blacked out, its image, and the
 * timers that tell listeners when a window opens and closes.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveControlManagerTest {

    @Test
    fun cachedScreensDecideTheScheduleAndTheirTimersTellTheListeners() {
        // Windows are in epoch seconds. Channel 7's window, now-10 to now+20, is already open.
        // Channel 8's window, now+10 to now+30, opens later.
        val now = System.currentTimeMillis() / 1000
        // what an earlier run cached, read back when the app starts
        EzCache.init(RuntimeEnvironment.getApplication())
        EzCache.getCache("ch_ctl").put("ch_ctl", RESULT<List<ScreenBean>>().apply {
            result = listOf(
                ScreenBean("7", "http://127.0.0.1/blackout-7.png", listOf(listOf(now - 10, now + 20))),
                ScreenBean("8", "http://127.0.0.1/blackout-8.png", listOf(listOf(now + 10, now + 30))),
            )
        })
        val events = mutableListOf<Triple<Boolean, String, String?>>()
        LiveControlManager.addListener(object : LiveControlManager.Listener {
            override fun onPlayStateChanged(play: Boolean, channelNo: String, program: String?) {
                events.add(Triple(play, channelNo, program))
            }
        })
        val seven = XyzChannel().apply { tvNo = "7" }
        val eight = XyzChannel().apply { tvNo = "8" }

        startApp()
        // Polls for up to 300 rounds of about 10 ms each. One idle may not be enough, because the
        // cached schedule is not yet applied after it. The loop stops as soon as channel 7 counts
        // as in schedule.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!LiveControlManager.isOutOfSchedule(seven)) return@repeat
            Thread.sleep(10)
        }

        assertFalse(LiveControlManager.isOutOfSchedule(seven))
        assertEquals("http://127.0.0.1/blackout-7.png", LiveControlManager.findPlayUrl(seven))
        // Channel 8's window has not opened yet, so it is out of schedule and has no URL. Channel
        // 9 has no screen at all.
        assertTrue(LiveControlManager.isOutOfSchedule(eight))
        assertNull(LiveControlManager.findPlayUrl(eight))
        assertTrue(LiveControlManager.isOutOfSchedule(XyzChannel().apply { tvNo = "9" }))

        // 40 s covers every window edge, in this order. At now+10, channel 8 opens with its image
        // and play=false. At now+20, channel 7 closes (play=true, no image). At now+30, channel 8
        // closes the same way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        assertEquals(listOf(
            Triple(false, "8", "http://127.0.0.1/blackout-8.png"),
            Triple(true, "7", null),
            Triple(true, "8", null),
        ), events)
    }
}
