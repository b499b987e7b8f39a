/*
 * Checks which programmes PlayManager lets through tryPlay and what it reports when one starts.
 * Each test instance attaches a worker that only records the channels it is asked to play, and a
 * listener that records every (previous, current) change. A programme counts as a channel here,
 * since an XyzProgram goes into the XyzChannel lists.
 */
package com.callara.vlive.presenter

import android.app.Application
import android.os.Looper
import android.widget.FrameLayout
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The playback gate: which programmes may play, and the current channel with its listeners.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayManagerTest {
    private val played = mutableListOf<XyzChannel>()
    private val changes = mutableListOf<Pair<XyzChannel?, XyzChannel?>>()

    /**
     * JUnit builds a new instance for each test, so the worker and the listener are attached
     * again, with empty lists, every time.
     */
    init {
        PlayManager.attach(object : PlayManager.Worker {
            override fun clear2(channel: XyzChannel) {}
            override fun isPlaying(channel: XyzChannel) = false
            override fun play(channel: XyzChannel, vararg ext: Any) = played.add(channel)
            override fun stop(channel: XyzChannel) {}
        }, FrameLayout(RuntimeEnvironment.getApplication()))
        PlayManager.addChannelPlayingChangedListener(object : PlayManager.ChannelPlayingChangedListener {
            override fun onChannelChanged(previous: XyzChannel?, current: XyzChannel?) {
                changes.add(previous to current)
            }
        })
    }

    private fun tryPlay(channel: XyzChannel): Boolean {
        val test = PlayManager.tryPlay(channel).test()
        // Work the call posts to the main thread runs only when the looper is idled, so the answer
        // exists only after this.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails the test unless exactly one value was emitted.
        return test.values().single()
    }

    private fun programme(owner: XyzChannel, startsInMinutes: Long) = XyzProgram().apply {
        name = "P$startsInMinutes"
        type = XyzChannel.TYPE_VLIVE_PROGRAM
        // A negative offset gives a programme already running: -10 starts ten minutes ago and,
        // being 30 minutes long, ends twenty minutes from now.
        startTime = System.currentTimeMillis() + startsInMinutes * 60_000
        endTime = startTime + 30 * 60_000
        this.owner = owner
    }

    @Test
    fun programmesPlayOnlyWhenStartedOnAChannelWithPlayback() {
        val noPlayback = XyzChannel().apply { name = "A"; type = 0 }
        val withPlayback = XyzChannel().apply { name = "B"; type = 0; recordUrl = "http://127.0.0.1/r"; canPlayback = true }

        assertEquals(false, tryPlay(programme(noPlayback, -10)))
        val started = programme(withPlayback, -10)
        val next = programme(withPlayback, 20).apply { last = started }
        started.next = next
        assertEquals(false, tryPlay(next))
        assertEquals(true, tryPlay(started))
        // the same programme again does not restart it
        assertEquals(false, tryPlay(started))

        assertEquals(listOf<XyzChannel>(started), played)
        assertEquals(listOf<Pair<XyzChannel?, XyzChannel?>>(null to started), changes)
    }
}
