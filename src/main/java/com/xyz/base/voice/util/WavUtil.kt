package com.xyz.base.voice.util

import java.io.File
import java.io.RandomAccessFile

object WavUtil {

    /**
     * Length of the audio of a WAV file in milliseconds: the size of its data chunk over the byte
     * rate of its fmt chunk. 0 for a file without both chunks.
     */
    @JvmStatic
    fun getWavLength(file: File): Long {
        val header = WavHeader.read(file) ?: return 0
        return if (header.byteRate > 0) header.dataSize * 1000 / header.byteRate else 0
    }
}

/** The fields of a PCM WAV header that the voice code uses; little-endian as in the file. */
internal class WavHeader(
    val channels: Int,
    val sampleRate: Int,
    val byteRate: Int,
    val bitsPerSample: Int,
    val dataOffset: Long,
    val dataSize: Long
) {
    companion object {
        fun read(file: File): WavHeader? = RandomAccessFile(file, "r").use { raf ->
            if (raf.length() < 12 || raf.readTag() != "RIFF") return null
            raf.seek(12)
            var channels = 0
            var sampleRate = 0
            var byteRate = 0
            var bits = 0
            while (raf.filePointer + 8 <= raf.length()) {
                val id = raf.readTag()
                val size = raf.readIntLE().toLong() and 0xFFFFFFFFL
                val start = raf.filePointer
                when (id) {
                    "fmt " -> {
                        raf.readShortLE()
                        channels = raf.readShortLE()
                        sampleRate = raf.readIntLE()
                        byteRate = raf.readIntLE()
                        raf.readShortLE()
                        bits = raf.readShortLE()
                    }
                    // A size left at 0 by an unfinished recording counts as "up to the end".
                    "data" -> return WavHeader(
                        channels, sampleRate, byteRate, bits, start,
                        if (size == 0L) raf.length() - start else minOf(size, raf.length() - start)
                    )
                }
                raf.seek(start + size + (size and 1))
            }
            null
        }

        private fun RandomAccessFile.readTag(): String = ByteArray(4).also { readFully(it) }.toString(Charsets.US_ASCII)
        private fun RandomAccessFile.readIntLE(): Int = Integer.reverseBytes(readInt())
        private fun RandomAccessFile.readShortLE(): Int = java.lang.Short.reverseBytes(readShort()).toInt() and 0xFFFF
    }
}
