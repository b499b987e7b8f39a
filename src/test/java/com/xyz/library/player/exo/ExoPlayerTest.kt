/*
 * Checks that the ExoPlayer wrapper, driven through the Player listener contract, loads an HTTP
 * URL and then reports its duration, looping flag and track types. A local HttpServer serves a WAV
 * file built in memory, and each test instance gets its own server and player. Loading happens
 * away from the test thread, so the test alternates advancing Robolectric's main looper, which
 * lets posted callbacks run, with real sleeps until either listener fires. tearDown releases the
 * player before it stops the server.
 */
package com.xyz.library.player.exo

import android.app.Application
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.xyz.module.play.core.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ExoPlayerTest {
    /** One second of silence, 8 kHz mono 16-bit PCM, as a WAV file. */
    private val wav = ByteArrayOutputStream().also { bytes ->
        val samples = 8000
        // Writes the low size bytes of v, lowest byte first, as the WAV format's little-endian
        // fields need; writeByte keeps only the low 8 bits of each shifted value.
        fun DataOutputStream.le(v: Int, size: Int) = repeat(size) { writeByte(v shr (8 * it)) }
        DataOutputStream(bytes).apply {
            // The RIFF size is 36 header bytes after this field plus 16000 data bytes, because
            // 8000 samples take 2 bytes each.
            writeBytes("RIFF"); le(36 + samples * 2, 4); writeBytes("WAVEfmt ")
            // Fields in order are the fmt chunk length, PCM format, one channel, sample rate, byte
            // rate (8000 × 2 = 16000), block align and bits per sample.
            le(16, 4); le(1, 2); le(1, 2); le(8000, 4); le(16000, 4); le(2, 2); le(16, 2)
            // The data is 16000 zero bytes, which at 16000 bytes per second is exactly one second;
            // this is where the expected duration of 1000 ms comes from.
            writeBytes("data"); le(samples * 2, 4); write(ByteArray(samples * 2))
        }
    }.toByteArray()
    /**
     * Port 0 binds a free ephemeral port, which the test reads back from server.address.port when
     * it builds the URL.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/a.wav") { ex ->
            ex.responseHeaders.add("Content-Type", "audio/wav")
            // Sending the exact length lets the player see the full content size instead of a
            // chunked stream.
            ex.sendResponseHeaders(200, wav.size.toLong())
            ex.responseBody.use { it.write(wav) }
        }
        start()
    }
    private val player = ExoPlayer(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() {
        player.release()
        server.stop(0)
    }

    @Test
    fun preparesAUrlAndReportsItThroughThePlayerContract() {
        var prepared = false
        var error: Int? = null
        player.setOnPreparedListener(object : Player.OnPreparedListener {
            override fun onPrepared(player: Player) { prepared = true }
        })
        player.setOnErrorListener(object : Player.OnErrorListener {
            override fun onError(player: Player, what: Int, extra: Int): Boolean { error = what; return true }
        })
        player.setDataSource("http://127.0.0.1:${server.address.port}/a.wav")
        player.prepareAsync()
        // Waits up to 200 rounds, about 4 s of real time plus 4 s of looper time, and stops early
        // once either callback has fired.
        for (i in 0 until 200) {
            if (prepared || error != null) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }

        // Putting the error code in the message shows why preparation failed if the loop timed out
        // or onError fired.
        assertTrue("prepared, error $error", prepared)
        assertEquals(1000L, player.duration)
        player.setLooping(true)
        assertTrue(player.isLooping)
        // the audio renderer's track is reported as an audio track (MediaPlayer's type 2)
        assertEquals(listOf(2), player.trackInfo.map { it.trackType })
    }
}
