package com.xyz.base.voice.util

import com.xyz.base.utils.L
import net.sourceforge.javaflacencoder.FLACEncoder
import net.sourceforge.javaflacencoder.FLACFileOutputStream
import net.sourceforge.javaflacencoder.StreamConfiguration
import java.io.File
import java.io.RandomAccessFile

/**
 * Encodes a PCM WAV file (8 or 16 bit) to FLAC with the javaFlacEncoder library. The WAV header is
 * read here, as Android lacks the javax.sound classes the library's own file encoder needs.
 */
class FLAC_FileEncoder {

    private var debug = false

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    /** Returns false, and writes no file, when the input is not a PCM WAV file. */
    fun encode(wav: File, flac: File): Boolean {
        val header = WavHeader.read(wav) ?: return false
        val bytesPerSample = header.bitsPerSample / 8
        if (bytesPerSample !in 1..2 || header.channels < 1) return false
        val pcm = ByteArray(header.dataSize.toInt())
        RandomAccessFile(wav, "r").use {
            it.seek(header.dataOffset)
            it.readFully(pcm)
        }
        // Interleaved samples as ints: 16 bit is signed little-endian, 8 bit is unsigned.
        val samples = IntArray(pcm.size / bytesPerSample) { i ->
            if (bytesPerSample == 2) (pcm[2 * i + 1].toInt() shl 8) or (pcm[2 * i].toInt() and 0xFF)
            else (pcm[i].toInt() and 0xFF) - 128
        }
        val frames = samples.size / header.channels

        val config = StreamConfiguration().apply {
            setChannelCount(header.channels)
            setSampleRate(header.sampleRate)
            setBitsPerSample(header.bitsPerSample)
        }
        val out = FLACFileOutputStream(flac)
        try {
            val encoder = FLACEncoder()
            encoder.setStreamConfiguration(config)
            encoder.setOutputStream(out)
            encoder.openFLACStream()
            encoder.addSamples(samples, frames)
            encoder.encodeSamples(frames, true)
        } finally {
            out.close()
        }
        if (debug) L.debug("FLAC ${wav.name} -> ${flac.name}: $frames frames, ${flac.length()} bytes")
        return true
    }
}
