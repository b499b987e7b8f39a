/*
 * Checks XyzAudioRecorder end to end, with a synthetic audio source plugged into Robolectric's
 * ShadowAudioRecord. The recorder singleton is configured through setters, then start records
 * until the maximum duration and writes a WAV file. Listener calls are posted to the main looper,
 * which the test idles until "stop" arrives. The file size, the RIFF/WAVE markers and two header
 * fields are then checked, along with the number and level of volume reports.
 */
package com.xyz.base.recorder

import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Collections
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class XyzAudioRecorderTest {

    @After
    fun tearDown() {
        // The source is held by ShadowAudioRecord rather than by this test, so it is cleared after
        // each run.
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun recordsToWavFileUntilMaxDurationAndReportsStatus() {
        var t = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
                // Each sample continues a 440 Hz sine of amplitude 3000, with t counting samples
                // across reads so the wave is unbroken between buffers; every read fills the full
                // requested size.
                for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = (3000 * sin(2 * PI * 440 * t++ / 16000)).toInt().toShort()
                return sizeInShorts
            }
        })
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.cacheDir, "rec/voice.wav")
        val events = Collections.synchronizedList(mutableListOf<String>())
        val volumes = Collections.synchronizedList(mutableListOf<Int>())
        var saved: String? = null
        XyzAudioRecorder.getInstance().apply {
            init(context)
            setOutputPath(file.path)
            // The 16000 Hz rate with 16-bit samples gives 32000 bytes per second of audio.
            setRecordConfig(XyzAudioRecorder.RecordConfig(1, 16000, 16, 2))
            // 1000 ms at 32000 bytes per second gives the 32000 data bytes checked below, and with
            // a 200 ms volume interval it gives five volume reports.
            setMaxDuration(1000)
            setVolumeInterval(200)
            setStatusListener(object : StatusListener {
                override fun onStartRecording() {
                    events += "start"
                }

                override fun onStopRecording() {
                    events += "stop"
                }

                override fun onVolumeChanged(volume: Int) {
                    volumes += volume
                }

                override fun onFileSaveSuccess(filePath: String?) {
                    saved = filePath
                }
            })
            start()
        }

        // the listener hears on the main thread
        val deadline = System.currentTimeMillis() + 10000
        while ("stop" !in events && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(file.path, saved)
        // one second of 16 kHz mono 16-bit audio after the 44-byte header
        val bytes = file.readBytes()
        assertEquals(44 + 32000, bytes.size)
        assertEquals("RIFF", String(bytes, 0, 4))
        assertEquals("WAVE", String(bytes, 8, 4))
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        // In a standard WAV header, offset 24 holds the sample rate and offset 40 holds the data
        // chunk's size in bytes.
        assertEquals(16000, header.getInt(24))
        assertEquals(32000, header.getInt(40))
        // a volume every 200 ms, above the silence level
        assertEquals(5, volumes.size)
        assertTrue(volumes.all { it > 0 })
        assertEquals(listOf("start", "stop"), events)
    }
}
