/*
 * Checks the player layer on its own: PlayerFactory reads a channel's play config to choose the
 * view and engine, and AlbumPlayerHelper's agent gives back a URL when nothing answers it. The
 * first test follows one player from creation through attaching it to a container, being handed a
 * stream and reporting that it is prepared and playing.
 */
package com.callara.vlive.live.player

import android.app.Application
import android.widget.FrameLayout
import com.callara.vlive.bean.PlayItem
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.live.LiveTestScreen
import com.callara.vlive.live.LiveTestScreen.Companion.addStream
import com.callara.vlive.live.LiveTestScreen.Companion.source
import com.callara.vlive.live.player.impl.TextureViewPlayerImpl
import com.callara.vlive.view.XyzTextureView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayersTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val screen = LiveTestScreen(app)

    @After
    fun close() = screen.close()

    @Test
    fun aChannelsPlayConfigPicksTheTextureViewAndTheIjkEngineWhichPlaysTheStream() {
        // Newline-separated key=value pairs, which the factory reads to pick the renderer, the
        // engine and the decode mode.
        val channel = XyzChannel().apply { playConfigStr = "renderer=TextureView\nplayer=2\ndecode=2" }
        // Built from the channel alone; the second argument is left null.
        val player = PlayerFactory.create(app, null, channel)
        assertTrue(player is TextureViewPlayerImpl)
        assertEquals(ViewPlayer.PLAY_TYPE_IJK, player.playType)
        // the decode mode is kept under videoHeight
        assertEquals(ViewPlayer.DECODE_TYPE_SOFTWARE, player.videoHeight)

        val container = FrameLayout(app)
        player.attachTo(container)
        var prepared = 0
        player.setOnPreparedListener { prepared++ }
        // A delay of 0 makes the platform player finish preparing at once, unlike the default of
        // -1, which never does.
        addStream("http://127.0.0.1:9/ijk", 0)
        player.play(PlayItem().apply { sources = listOf(PlayItem.Source("http://127.0.0.1:9/ijk")) })
        // Running the main thread lets the prepared listener fire exactly once.
        screen.idle()

        assertTrue(container.getChildAt(0) is XyzTextureView)
        assertEquals(listOf(source("http://127.0.0.1:9/ijk")), screen.dataSources)
        assertEquals(1, prepared)
        assertTrue(player.isPlaying)
    }

    @Test
    fun withoutTheProxyDaemonTheAgentHandsBackTheUrlItself() {
        var agented: String? = null
        AlbumPlayerHelper.agent("http://127.0.0.1:9/a.m3u8") { agented = it }
        // Just past the three seconds after which the agent gives up and hands back the URL it was
        // given.
        screen.idle(3100)

        assertEquals("http://127.0.0.1:9/a.m3u8", agented)
        // The pair is the asked-for URL and the one handed back, here the same string twice.
        assertEquals("http://127.0.0.1:9/a.m3u8" to "http://127.0.0.1:9/a.m3u8", AlbumPlayerHelper.getAgentedUrlPair())
    }
}
