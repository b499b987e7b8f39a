/*
 * Runs one recording at a time on a background thread. The setters only store values, and start
 * copies them into a Session. The Session opens an AudioRecord, reads 20 ms chunks in a loop,
 * writes each chunk as little-endian 16-bit bytes through AudioFileHelper, and counts samples for
 * the volume report and the duration limit. Calling stop or reaching the limit clears the
 * Session's active flag, which ends the loop. The finally block then releases the recorder, stops
 * the file and reports the stop. Events are posted to the main thread through a Handler.
 */
package com.xyz.base.recorder

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.os.Handler
import android.os.Looper
import com.xyz.base.recorder.file.AudioFileHelper
import com.xyz.base.recorder.file.AudioFileListener
import com.xyz.base.recorder.record.RecorderCallback
import com.xyz.base.utils.L
import kotlin.math.log10
import kotlin.math.sqrt

/**
 * Records PCM from the microphone into a WAV file (see [AudioFileHelper]) on its own thread and
 * reports through a [StatusListener], on the main thread and in order: start and stop, PCM chunks,
 * a volume every volume interval (negative below the silence level) and the saved file. Recording
 * ends on [stop] or once the audio reaches the maximum duration.
 */
class XyzAudioRecorder private constructor() {

    /**
     * Arguments as for [AudioRecord]: source, rate in Hz, channel mask, encoding.
     */
    class RecordConfig(val audioSource: Int, val sampleRate: Int, val channelConfig: Int, val audioFormat: Int)

    /**
     * These are read only by start, which copies them into a Session, so a change made during a
     * recording affects only the next recording.
     */
    private var context: Context? = null
    private var outputPath: String? = null
    private var recordConfig: RecordConfig? = null
    private var maxDuration = 0
    private var volumeInterval = 0
    private var statusListener: StatusListener? = null
    private var session: Session? = null

    fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    fun setOutputPath(path: String) {
        outputPath = path
    }

    fun setRecordConfig(config: RecordConfig) {
        recordConfig = config
    }

    /** In ms; 0 records until [stop]. */
    fun setMaxDuration(ms: Int) {
        maxDuration = ms
    }

    /** In ms; 0 reports no volume. */
    fun setVolumeInterval(ms: Int) {
        volumeInterval = ms
    }

    fun setStatusListener(listener: StatusListener) {
        statusListener = listener
    }

    /**
     * Does nothing while a recording runs.
     */
    @Synchronized
    fun start() {
        // active is true from construction, so a second start also returns here even before the
        // first thread has run.
        if (session?.isActive() == true) return
        val listener = statusListener
        val config = recordConfig
        if (config == null) {
            // Unlike the Session's events, this error is reported synchronously on the calling
            // thread.
            listener?.onError(ERROR_NO_CONFIG, "RecordConfig not set")
            return
        }
        session = Session(config, outputPath, maxDuration, volumeInterval, listener).also {
            Thread(it::run, "XyzAudioRecorder").start()
        }
    }

    @Synchronized
    fun stop() {
        // Only clears the flag: the loop ends after its current read returns, and the stop event
        // then comes from the recording thread.
        session?.finish()
    }

    private class Session(
        private val config: RecordConfig,
        private val path: String?,
        private val maxDuration: Int,
        private val volumeInterval: Int,
        private val listener: StatusListener?,
    ) : RecorderCallback, AudioFileListener {
        @Volatile
        private var active = true
        private val fileHelper = AudioFileHelper(this).apply {
            setRecordConfig(config)
            setFilePath(path)
        }
        /**
         * Any channel mask other than mono is counted as two channels.
         */
        private val channels = if (config.channelConfig == AudioFormat.CHANNEL_IN_MONO) 1 else 2
        private var samples = 0L
        private var volumeSamples = 0L
        private var volumeSum = 0.0
        private val main = Handler(Looper.getMainLooper())

        /** Its callers drive views from the listener, so each event is handed over on the main thread. */
        private fun report(event: StatusListener.() -> Unit) {
            listener?.let { main.post { it.event() } }
        }

        fun finish() {
            active = false
        }

        fun run() {
            val record: AudioRecord
            try {
                // getMinBufferSize returns a negative code for an unsupported configuration, which
                // coerceAtLeast turns into 4096. The failure then shows as a constructor exception
                // or an uninitialized state, and both are caught below.
                val bufferSize = AudioRecord.getMinBufferSize(config.sampleRate, config.channelConfig, config.audioFormat)
                record = AudioRecord(config.audioSource, config.sampleRate, config.channelConfig, config.audioFormat,
                    bufferSize.coerceAtLeast(MIN_BUFFER_BYTES))
                if (record.state != AudioRecord.STATE_INITIALIZED) {
                    record.release()
                    throw IllegalStateException("AudioRecord not initialized")
                }
            } catch (e: Exception) {
                // A recording that never opened reports only onError, with no start or stop event.
                active = false
                L.warn("Recorder init failed: $e")
                report { onError(ERROR_INIT, e.message) }
                return
            }
            // For example, 16000 Hz mono gives a buffer of 320 shorts.
            val buffer = ShortArray(config.sampleRate * channels / 50) // 20 ms
            try {
                record.startRecording()
                onStart()
                while (isActive()) {
                    val read = record.read(buffer, 0, buffer.size)
                    // A negative count is one of AudioRecord's error codes; the loop ends and the
                    // finally block still reports the stop.
                    if (read < 0) {
                        report { onError(ERROR_READ, "AudioRecord read error $read") }
                        break
                    }
                    // copyOf gives each chunk its own array, because the next read overwrites
                    // buffer while the posted events are still waiting to run on the main thread.
                    if (read > 0 && !isPaused()) onAudioData(buffer.copyOf(read))
                }
            } finally {
                // Runs after a normal stop, a read error or an exception, and clears active so
                // that start can begin a new session.
                active = false
                record.stop()
                record.release()
                fileHelper.stop()
                onStateChange(STATE_STOPPED)
            }
        }

        override fun isActive(): Boolean = active

        /**
         * Always false, so every non-empty read is written and reported.
         */
        override fun isPaused(): Boolean = false

        override fun onStart() {
            fileHelper.start()
            onStateChange(STATE_RECORDING)
        }

        override fun onAudioData(data: ShortArray) {
            val bytes = ByteArray(data.size * 2)
            data.forEachIndexed { i, s ->
                bytes[2 * i] = s.toByte()
                bytes[2 * i + 1] = (s.toInt() shr 8).toByte()
            }
            fileHelper.write(bytes, 0, bytes.size)
            report { onPcmChunk(data, data.size) }
            // samples counts values across all channels, which is why both limits below multiply
            // by channels.
            samples += data.size
            if (volumeInterval > 0) {
                data.forEach { volumeSum += it.toDouble() * it }
                volumeSamples += data.size
                // For example, 16000 Hz mono with a 100 ms interval gives a threshold of 1600
                // samples, so a volume is reported every fifth 320-sample chunk and the sums then
                // restart.
                if (volumeSamples >= config.sampleRate.toLong() * channels * volumeInterval / 1000) {
                    val level = volume(volumeSum / volumeSamples)
                    report { onVolumeChanged(level) }
                    volumeSamples = 0
                    volumeSum = 0.0
                }
            }
            // For example, 16000 Hz mono with maxDuration 5000 needs 80000 samples; this chunk has
            // already been written before finish ends the loop.
            if (maxDuration > 0 && samples >= config.sampleRate.toLong() * channels * maxDuration / 1000) {
                finish()
            }
        }

        override fun onStateChange(state: Int) {
            when (state) {
                STATE_RECORDING -> report { onStartRecording() }
                STATE_STOPPED -> report { onStopRecording() }
            }
        }

        override fun onError(message: String) {
            L.warn("Recorder file error: $message")
            // Reports the configured path rather than the message, which goes only to the log.
            report { onFileSaveFailed(path) }
        }

        override fun onFileSaved(result: String) {
            report { onFileSaveSuccess(result) }
        }

        /** dB relative to [SILENCE_RMS]; digital silence gives [MIN_VOLUME]. */
        private fun volume(meanSquare: Double): Int {
            val rms = sqrt(meanSquare)
            // An RMS of 3000 gives 20, 300 gives 0 and 30 gives -20. Any RMS below 1, and any
            // result under -100, gives -100.
            return if (rms < 1) MIN_VOLUME else (20 * log10(rms / SILENCE_RMS)).toInt().coerceAtLeast(MIN_VOLUME)
        }
    }

    companion object {
        const val STATE_RECORDING = 1
        const val STATE_STOPPED = 2
        const val ERROR_NO_CONFIG = 1
        const val ERROR_INIT = 2
        const val ERROR_READ = 3
        private const val MIN_BUFFER_BYTES = 4096
        private const val SILENCE_RMS = 300.0
        private const val MIN_VOLUME = -100

        /**
         * Created on the first getInstance, so all callers share one recorder and its settings.
         */
        private val shared by lazy { XyzAudioRecorder() }

        @JvmStatic
        fun getInstance(): XyzAudioRecorder = shared
    }
}
