/*
 * Exercises the live screen's pop-up windows one at a time on a plain activity. UiTestHost is
 * their target, and a PlayManager worker only records played channels. Keys reach windows the way
 * the activity sends them, through the host's collectors and WindowCollectorHelper, and the looper
 * is idled for set times so each window's delays run. The tests cover number entry, the channel
 * bar, the now-playing windows, the programme seek bar, collector priority, voice search, the
 * channel password and EPG day grouping.
 */
package com.callara.vlive.ui.widget

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManagerGlobal
import android.widget.TextView
import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.bean.ChannelData
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.lib.R
import com.callara.vlive.ui.UiTestHost
import com.xyz.module.support.view.codeview.VerificationCodeView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class VliveWindowsTest {
    private lateinit var host: UiTestHost

    @Before
    fun setUp() {
        UiTestHost.giveVliveModuleContext(RuntimeEnvironment.getApplication())
        // PlayManager is attached again for each test, so played starts empty.
        host = UiTestHost(Robolectric.buildActivity(Activity::class.java).setup().get())
        host.attachPlayManager()
    }

    /**
     * Sends only the key-down through the collectors. The result tells whether any collector
     * consumed it.
     */
    private fun key(code: Int) =
        WindowCollectorHelper.handleDispatchKeyEvent(host.collectors, KeyEvent(KeyEvent.ACTION_DOWN, code))

    @Test
    fun numberWindowPlaysTheChannelTypedOnceTypingPauses() {
        val twelve = UiTestHost.channel(12, "Twelve")
        val window = ChannelNumberSwitchingWindow(host)
        window.setChannelData(UiTestHost.channelData(UiTestHost.channel(1, "One"), twelve, UiTestHost.channel(25, "TwentyFive")))
        val chosen = mutableListOf<XyzChannel>()
        window.setChannelChangedListener(object : ChannelNumberSwitchingWindow.ChannelChangedListener {
            override fun onChannelChanged(channel: XyzChannel) {
                chosen += channel
            }
        })

        // The digits reach the window as a collector of the screen, as the activity dispatches them.
        key(KeyEvent.KEYCODE_1)
        // 600 ms after the first digit does not end the entry, so the second digit makes 12
        // instead of switching to channel 1 first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        key(KeyEvent.KEYCODE_2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(chosen.isEmpty())
        // Another 500 ms, 1100 ms after the last digit in all, ends the entry and reports the
        // typed channel once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals(listOf(twelve), chosen)
    }

    @Test
    fun channelBarMovesWithTheKeysAndPlaysTheChannelLeftSelected() {
        val one = UiTestHost.channel(1, "One")
        val two = UiTestHost.channel(2, "Two")
        val bar = ChannelBarWindow(host)
        bar.setChannelData(UiTestHost.channelData(one, two, UiTestHost.channel(3, "Three")))
        bar.setChannel(one)

        // The bar's collector has to consume both the down and the up of the key.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            assertTrue(WindowCollectorHelper.handleDispatchKeyEvent(host.collectors, KeyEvent(action, KeyEvent.KEYCODE_DPAD_DOWN)))
        }
        assertTrue(bar.isShowing)
        // The bar stays open while moving. Two, the channel it is left on, is played after a wait,
        // so the test waits for the worker.
        UiTestHost.idleUntil { host.played.isNotEmpty() }
        assertEquals(listOf(two), host.played)
    }

    @Test
    fun channelBarPassesAnEmptyCategoryOnItsWayToTheNextChannel() {
        fun category(id: Int, vararg channels: XyzChannel) = ChannelCategory().apply {
            this.id = id
            name = "[{'locale': 'en', 'str': 'C$id'}]"
            // Each channel gets a back-reference to the category that holds it.
            xyzChannelList = channels.onEach { it.channelCategory = this }.toMutableList()
        }
        val one = UiTestHost.channel(1, "One")
        val three = UiTestHost.channel(3, "Three")
        val bar = ChannelBarWindow(host)
        // Category 101 is empty, so moving down from One has to step past it.
        bar.setChannelData(ChannelData().apply { categories = mutableListOf(category(100, one), category(101), category(102, three)) })
        bar.setChannel(one)

        repeat(2) {
            for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                WindowCollectorHelper.handleDispatchKeyEvent(host.collectors, KeyEvent(action, KeyEvent.KEYCODE_DPAD_DOWN))
            }
        }
        UiTestHost.idleUntil { host.played.isNotEmpty() }
        assertEquals(listOf(three), host.played)
    }

    @Test
    fun nowPlayingWindowNamesTheChannelOnceItsIconHasPlayed() {
        val window = CompositeCurrentPlayingWindow(host)
        window.showChannel(UiTestHost.channel(1, "One"))
        window.showAndScheduleDismiss()
        // Waits the helper's full time, because the name is expected only after the icon has
        // played.
        UiTestHost.idleUntil { false }

        val name = WindowManagerGlobal.getInstance().windowViews.firstNotNullOf { it.findViewById<TextView>(R.id.tv_current_channel_name) }
        assertTrue(name.isShown)
        assertEquals("One", name.text.toString())
    }

    @Test
    fun nowPlayingWithEpgShowsAChannelWithNoProgrammeOnNowAndNoOtherProgramme() {
        val window = CurrentPlayingWithEpgWindow(host)
        // Leftover text from a previous channel. It must be replaced by the none string when Two
        // has no programme.
        window.contentView.findViewById<TextView>(R.id.tv_now_play).text = "Programme of the last channel"
        window.showChannel(UiTestHost.channel(2, "Two"))
        window.showAndScheduleDismiss()
        UiTestHost.idleUntil { window.isShowing }

        assertTrue(window.isShowing)
        assertEquals("Two", window.contentView.findViewById<TextView>(R.id.tv_current_channel_name).text.toString())
        assertEquals(host.context.getString(R.string.none), window.contentView.findViewById<TextView>(R.id.tv_now_play).text.toString())
    }

    @Test
    fun programmeSeekBarStepsAMinuteAndSeeksWhenTheKeyIsReleased() {
        val seeks = mutableListOf<Long>()
        val window = SingleProgramSeekBarWindow(object : SingleProgramSeekBarWindow.Target, ITarget by host {
            override fun onSeekTo(value: Long) {
                seeks += value
            }
        })
        // start is a whole minute two hours ago and the programme lasts an hour, so the two-minute
        // target lies well inside it.
        val start = (System.currentTimeMillis() / 60_000L - 120) * 60_000L
        window.bindProgram(XyzProgram().apply { startTime = start; endTime = start + 3_600_000L })

        window.handleKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        window.handleKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(seeks.isEmpty())
        // The two downs step one minute each and seek nothing. The release seeks once, to start +
        // 120 000 ms.
        window.handleKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
        assertEquals(listOf(start + 120_000L), seeks)
    }

    @Test
    fun collectorsAreAskedByPriorityAndTheFirstThatConsumesEndsIt() {
        val asked = mutableListOf<Int>()
        fun collector(priority: Int, consumes: Boolean) = object : ITarget.Collector {
            override fun getPriority() = priority
            override fun onKeyEvent(event: KeyEvent): Boolean = consumes.also { asked += priority }
            override fun onTouchEvent(event: MotionEvent): Boolean = consumes.also { asked += priority }
        }
        // With priorities 1000, 1 and 0, the helper asks 0 first, which passes, then 1, which
        // consumes, so 1000 is never asked. A lone collector that does not consume leaves the key
        // unhandled.
        val collectors = setOf(collector(1000, true), collector(1, true), collector(0, false))

        assertTrue(WindowCollectorHelper.handleDispatchKeyEvent(collectors, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5)))
        assertEquals(listOf(0, 1), asked)
        assertFalse(WindowCollectorHelper.handleDispatchKeyEvent(setOf(collector(0, false)), KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5)))
    }

    @Test
    fun voiceSearchPlaysTheOneChannelWhoseNameMatchesWhatWasSaid() {
        val cctv = UiTestHost.channel(1, "CCTV")
        val window = VoiceSearchWindow(host)
        window.setChannels(UiTestHost.channelData(cctv, UiTestHost.channel(2, "HUNAN")))
        // Gives the work started by setChannels the helper's full wait before searching.
        UiTestHost.idleUntil { false }

        window.searchByName("CCTV")
        UiTestHost.idleUntil { host.played.isNotEmpty() }
        // The exact match and the only candidate are the same channel.
        assertEquals(setOf(cctv), host.played.toSet())
    }

    @Test
    fun channelPasswordWindowRunsTheActionOnlyForTheRightPassword() {
        var entered = 0
        val window = ChannelPasswordWindow1(host)
        // 1234 is the entry the action is expected to run for. The window is expected to be
        // showing once the action is set.
        window.onPasswordInput("1234")
        window.setPasswordAction { entered++ }
        assertTrue(window.isShowing)
        val input = window.contentView.findViewById<VerificationCodeView>(R.id.vcv_input_chan_pwd)

        // A wrong four-digit entry runs nothing and clears the input for another try.
        input.editText.setText("9999")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(0, entered)
        assertEquals("", input.inputContent)

        // The right entry runs the action once and closes the window.
        input.editText.setText("1234")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(1, entered)
        assertFalse(window.isShowing)
    }

    @Test
    fun epgWindowPutsEachProgrammeOnTheDayItStarts() {
        val window = EpgWindow(object : EpgWindow.IEpgWindowTarget, ITarget by host {})
        // dates[7] is today, so with 11 pages the range covers seven days before today and three
        // after.
        val today = window.dates[7].start
        fun program(start: Long) = XyzProgram().apply { startTime = start }
        // One hour before today's start falls on yesterday, page 6. A start at exactly midnight
        // belongs to today, page 7.
        val lateYesterday = program(today - 3600_000L)
        val midnight = program(today)
        val tonight = program(today + 22 * 3600_000L)

        val pages = window.groupByDate(listOf(lateYesterday, midnight, tonight))
        assertEquals(11, pages.size)
        assertEquals(listOf(lateYesterday), pages[6])
        assertEquals(listOf(midnight, tonight), pages[7])
    }
}
