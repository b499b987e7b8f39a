/*
 * Drives LiveDelegate against LiveTestScreen's proxy view, with Robolectric's platform players
 * standing in for the real ones. Each test registers the exact URLs the delegate is expected to
 * build with addStream, plays a channel or programme, calls replay, then advances main-thread time
 * and checks which stream each new player was given, in order. Every test starts from the same
 * state: the local config read again, no login result, and the io scheduler running at once
 * through the screen, which close() undoes after each test.
 */
package com.callara.vlive.live

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import com.callara.vlive.bean.TimeshiftChannel
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.bean.XyzUrl
import com.callara.vlive.bean.epg.EpgProgram
import com.callara.vlive.bean.epg.ProgramUrl
import com.callara.vlive.bean.epg.XyzEpg
import com.callara.vlive.bean.settings.PlayerSetting
import com.callara.vlive.bean.settings.ScaleSetting
import com.callara.vlive.config.LocalConfigManager
import com.callara.vlive.lib.R
import com.callara.vlive.live.LiveTestScreen.Companion.addStream
import com.callara.vlive.live.LiveTestScreen.Companion.source
import com.callara.vlive.live.player.AlbumPlayerHelper
import com.callara.vlive.model.EpgManager
import com.callara.vlive.presenter.PlayManager
import com.callara.vlive.view.XyzSurfaceView
import com.xyz.module.auth.AuthModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The plain platform Application is used, so App's startup does not run; the only setup is what
 * readTheLocalConfig does.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LiveDelegateTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val screen = LiveTestScreen(app)

    @Before
    fun readTheLocalConfig() {
        // Read again before every test because SettingsTest-style changes to the config, and the
        // per-type defaults the delegate reads, are shared static state.
        LocalConfigManager.init(app)
        // no login: the token is "null"
        AuthModule.loginResult = null
    }

    @After
    fun close() = screen.close()

    /**
     * An EZ live channel with one XyzUrl per argument, in argument order; the order is the order
     * the delegate falls back through. The record URL is the base the timeshift test expects.
     */
    private fun liveChannel(vararg urls: String) = XyzChannel().apply {
        type = XyzChannel.TYPE_EZ_CHANNEL
        tvNo = "71"
        name = "Seventy-one"
        recordUrl = "http://127.0.0.1:9/record"
        this.urls = urls.map { XyzUrl(XyzUrl.TYPE_EZ_LIVE, it) }.toMutableList()
    }

    @Test
    fun aLiveChannelPlaysWithItsTokenAndSavedScaleAndRestartsWhenTheNetworkReturns() {
        // The saved scale is read back through the play settings, which is why the video view
        // below is expected to carry SCALE_FILL.
        app.getSharedPreferences("live-play-setting", 0).edit().putString(ScaleSetting.STORE_KEY, "3").commit()
        // Registered with the token appended, which is the URL the delegate builds from the
        // channel's plain URL.
        addStream("http://127.0.0.1:9/a?token=null")
        val delegate = LiveDelegate(screen.view)

        delegate.play(liveChannel("http://127.0.0.1:9/a"))
        // play alone does not give a player its source in these tests; each one calls replay and
        // then idles before checking dataSources.
        delegate.replay()
        screen.idle()

        // the player's video view is put under the container's other children, scaled as saved
        assertEquals(ScaleSetting.SCALE_FILL, (screen.container.getChildAt(0) as XyzSurfaceView).scaleMode)
        assertEquals(listOf(source("http://127.0.0.1:9/a?token=null")), screen.dataSources)

        // The connectivity broadcast makes the delegate start again: a second player is created,
        // so dataSources grows from 1 to 2.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        screen.idle()
        // Exactly one call to setKeepScreenOn, with the single argument true.
        assertEquals(listOf(listOf(true)), screen.called("setKeepScreenOn"))
        assertEquals(2, screen.dataSources.size)
    }

    @Test
    fun choosingAnotherPlayerRebuildsItAndPlaysOn() {
        addStream("http://127.0.0.1:9/a?token=null")
        val delegate = LiveDelegate(screen.view)
        delegate.play(liveChannel("http://127.0.0.1:9/a"))
        delegate.replay()
        screen.idle()

        // updateSetting answers true when it took the setting, and the rebuilt player is handed
        // the same stream again, giving two equal entries below.
        assertTrue(delegate.updateSetting(PlayerSetting(PlayerSetting.IJK_HW.toString(), XyzChannel.TYPE_EZ_CHANNEL)))
        screen.idle()

        assertEquals(listOf(source("http://127.0.0.1:9/a?token=null"), source("http://127.0.0.1:9/a?token=null")), screen.dataSources)
        // The setting with type 2 is the one that casts to PlayerSetting, and it now holds the
        // player just chosen.
        assertEquals(PlayerSetting.IJK_HW, (delegate.getSettings().first { it.type == 2 } as PlayerSetting).playerType)
    }

    @Test
    fun aTimeshiftPlaysTheRecordingDelayedByItsOffset() {
        // The channel's record URL with the offset appended: recordUrl plus delaytime=240.
        addStream("http://127.0.0.1:9/record?delaytime=240")
        val delegate = LiveDelegate(screen.view)

        delegate.play(TimeshiftChannel(liveChannel("http://127.0.0.1:9/a"), 240))
        delegate.replay()
        // no proxy daemon runs here: the proxy hands back the URL itself after 3 s
        screen.idle(3500)

        assertEquals(listOf(source("http://127.0.0.1:9/record?delaytime=240")), screen.dataSources)
        // isPlayback is true for a timeshift, unlike the live channels above.
        assertEquals(true, delegate.isPlayback())
    }

    @Test
    fun backOnATimeshiftGoesToTheLiveChannelAndOnALiveChannelIsLeftToTheScreen() {
        val played = mutableListOf<XyzChannel>()
        // A PlayManager worker that only records the channels it is asked to play, so the back
        // press can be observed without a real screen.
        PlayManager.attach(object : PlayManager.Worker {
            override fun clear2(channel: XyzChannel) {}
            override fun isPlaying(channel: XyzChannel) = false
            override fun play(channel: XyzChannel, vararg ext: Any) = played.add(channel)
            override fun stop(channel: XyzChannel) {}
        }, screen.container)
        val live = liveChannel("http://127.0.0.1:9/a")
        val delegate = LiveDelegate(screen.view)

        delegate.play(live)
        // On a live channel the delegate does not handle back and answers false.
        assertFalse(delegate.handleBackPress())
        delegate.play(TimeshiftChannel(live, 240))
        // On a timeshift it answers true, and the live channel is then played through PlayManager
        // once the main thread runs.
        assertTrue(delegate.handleBackPress())
        screen.idle()

        assertEquals(listOf(live), played)
    }

    @Test
    fun aCarouselChannelPlaysTheProgrammeOnAir() {
        // Programme 1 ran from two hours ago to one hour ago; programme 2 began ten minutes ago
        // and ends fifty minutes from now, so only p2 is on air and its URL is the expected
        // stream.
        val now = System.currentTimeMillis()
        fun programme(id: Int, start: Long, end: Long) = EpgProgram().apply {
            this.id = id
            name = "P$id"
            desc = ""
            tvNo = "81"
            this.start = start
            this.end = end
            type = EpgProgram.TYPE_VLIVELIVEEPGPROGRAM
            urls = listOf(ProgramUrl("http://127.0.0.1:9/p$id", ProgramUrl.SVC_VOD_URL))
        }
        val epg = XyzEpg().apply {
            rawId = 80
            programList += programme(1, now - 7_200_000, now - 3_600_000)
            programList += programme(2, now - 600_000, now + 3_000_000)
        }
        // the EPG of the channel last looked up
        val memEpg = EpgManager::class.java.getDeclaredField("memEpg").apply { isAccessible = true }
        // A static field, so the receiver is null.
        memEpg.set(null, epg)
        addStream("http://127.0.0.1:9/p2")
        val delegate = LiveDelegate(screen.view)

        delegate.play(XyzChannel().apply { type = XyzChannel.TYPE_VLIVE_CHANNEL; rawId = 80; tvNo = "81" })
        delegate.replay()
        // the programmes are read on EpgManager's own threads; the proxy answers after 3 s
        var tries = 0
        // Up to 200 rounds of a 20 ms sleep and 90 ms of main-thread time, stopping as soon as a
        // first player has a source.
        while (screen.dataSources.isEmpty() && tries++ < 200) {
            Thread.sleep(20)
            screen.idle(90)
        }
        // Put back before the assertion, so a failing assertion still leaves no EPG behind for the
        // next test.
        memEpg.set(null, XyzEpg.EMPTY)

        assertEquals(listOf(source("http://127.0.0.1:9/p2")), screen.dataSources)
    }

    @Test
    fun anotherCarouselChannelReplacesTheStateOverlayOfTheLastOne() {
        val delegate = LiveDelegate(screen.view)
        // No stream or replay is needed here: only the state overlays added to the container are
        // counted.
        delegate.play(XyzChannel().apply { type = XyzChannel.TYPE_VLIVE_CHANNEL; rawId = 80; tvNo = "81" })
        delegate.play(XyzChannel().apply { type = XyzChannel.TYPE_VLIVE_CHANNEL; rawId = 82; tvNo = "83" })
        screen.idle()

        val overlays = (0 until screen.container.childCount).map { screen.container.getChildAt(it) }
        // After the second channel exactly one child of the container holds ll_bad_channel.
        assertEquals(1, overlays.count { it.findViewById<View>(R.id.ll_bad_channel) != null })
    }

    @Test
    fun aCatchUpProgrammePlaysItsWindowInSeconds() {
        // The programme's millisecond times divided by 1000: 90_000 gives starttime=90 and
        // 3_690_000 gives endtime=3690.
        addStream("http://127.0.0.1:9/p?starttime=90&endtime=3690")
        val programme = XyzProgram().apply {
            type = XyzChannel.TYPE_EZ_PROGRAM
            owner = liveChannel("http://127.0.0.1:9/a")
            startTime = 90_000
            endTime = 3_690_000
            urls = mutableListOf(XyzUrl(XyzUrl.TYPE_EZ_PLAYBACK, "http://127.0.0.1:9/p"))
        }
        val delegate = LiveDelegate(screen.view)

        delegate.play(programme, 30_000L)
        delegate.replay()
        // Long enough for the three-second proxy answer to come back.
        screen.idle(3500)

        assertEquals(listOf(source("http://127.0.0.1:9/p?starttime=90&endtime=3690")), screen.dataSources)
    }

    @Test
    fun aStreamThatDoesNotGetReadyIn20SecondsIsLeftForTheNextSource() {
        addStream("http://127.0.0.1:9/a?token=null")
        addStream("http://127.0.0.1:9/b?token=null")
        val delegate = LiveDelegate(screen.view)
        delegate.play(liveChannel("http://127.0.0.1:9/a", "http://127.0.0.1:9/b"))
        delegate.replay()
        // Sources registered by addStream never finish preparing, so at 19 s the first player is
        // still waiting and no second one exists.
        screen.idle(19_000)
        assertEquals(1, screen.dataSources.size)

        // At 20.5 s in total the 20 s limit has passed and the next player is given source b.
        screen.idle(1_500)
        assertEquals(source("http://127.0.0.1:9/b?token=null"), screen.dataSources.last())
    }

    @Test
    fun theStallMonitorsReplayRestartsOnTheNextSource() {
        addStream("http://127.0.0.1:9/a?token=null")
        addStream("http://127.0.0.1:9/b?token=null")
        val delegate = LiveDelegate(screen.view)
        delegate.play(liveChannel("http://127.0.0.1:9/a", "http://127.0.0.1:9/b"))
        delegate.replay()
        screen.idle()

        // what the monitor calls after 5 s of stalls within a minute
        @Suppress("UNCHECKED_CAST")
        val replay = AlbumPlayerHelper::class.java.getDeclaredField("replayCallback")
            .apply { isAccessible = true }.get(null) as (Boolean, Array<out Any>) -> Unit
        // Arguments as the monitor passes them: true, then the stall kind and its duration in
        // milliseconds.
        replay(true, arrayOf("buffer", 5000L))
        screen.idle()

        assertEquals(source("http://127.0.0.1:9/b?token=null"), screen.dataSources.last())
    }

    @Test
    fun aPlayerErrorMovesOnToTheNextSourceWhenThePlaySettingResumesOnErrors() {
        addStream("http://127.0.0.1:9/a?token=null")
        addStream("http://127.0.0.1:9/b?token=null")
        val delegate = LiveDelegate(screen.view)
        delegate.play(liveChannel("http://127.0.0.1:9/a", "http://127.0.0.1:9/b"))
        delegate.replay()
        screen.idle()

        // extra -2: the source can't be had
        screen.players.last().invokeErrorListener(1, -2)
        screen.idle()

        assertEquals(
            listOf(source("http://127.0.0.1:9/a?token=null"), source("http://127.0.0.1:9/b?token=null")),
            screen.dataSources
        )
        // The current URL is the channel's own b URL, without the token that only the player's
        // source carries.
        assertEquals("http://127.0.0.1:9/b", delegate.getUrl()?.url)
    }
}
