package com.xyz.base.recorder.file

import android.media.AudioFormat
import android.text.TextUtils
import com.xyz.base.recorder.XyzAudioRecorder
import com.xyz.base.utils.L
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Owns one output file per start/stop cycle. Start opens the file and writes the header, write
 * appends audio data, and stop fills in the header sizes and closes the file.
 */
internal class AudioFileHelper(private val listener: AudioFileListener?) {
    private var outputFile: RandomAccessFile? = null
    private var recordFile: File? = null
    private var recordConfig: XyzAudioRecorder.RecordConfig? = null
    private var filePath: String? = null
    /**
     * When false, the file holds raw PCM only, and stop skips patching the size fields.
     */
    private val writeHeader = true

    /**
     * start record audio
     */
    fun start() {
        try {
            // If the path or config is missing, this returns with no file open. Later writes are
            // then dropped, and stop reports an error.
            openWavFile(filePath)
        } catch (e: IOException) {
            e.printStackTrace()
            listener?.onError(e.toString())
        }
    }

    /**
     * stop record audio
     */
    fun stop() {
        try {
            finishWavFile()
        } catch (e: IOException) {
            e.printStackTrace()
            listener?.onError(e.toString())
        }
    }

    /**
     * delete current record audio file
     */
    fun deleteFile() {
        // Only acts while a file is open. Stop sets outputFile to null, so calling this after stop
        // deletes nothing.
        if (outputFile == null || recordFile == null) {
            return
        }
        try { outputFile!!.close() } catch (e: IOException) { e.printStackTrace() }
        if (recordFile!!.exists()) {
            recordFile!!.delete()
        }
        outputFile = null
        recordFile = null
    }

    /**
     * save record audio file
     */
    @Throws(IOException::class)
    private fun writeData(randomAccessFile: RandomAccessFile, data: ByteArray, off: Int, len: Int) {
        randomAccessFile.write(data, off, len)
    }

    /**
     * notify save record audio file
     *
     * @param data   save data
     * @param offset start position
     * @param size   data size
     */
    fun write(data: ByteArray, offset: Int, size: Int) {
        // Data is silently dropped if start did not open a file.
        if (null != outputFile) {
            try {
                writeData(outputFile!!, data, offset, size)
            } catch (e: IOException) {
                e.printStackTrace()
                listener?.onError(e.toString())
            }
        }
    }

    /**
     * set ready to record audio
     *
     * @param filePath audio path
     */
    @Throws(IOException::class)
    private fun openWavFile(filePath: String?) {
        //file path had been set?
        if (TextUtils.isEmpty(filePath)) {
            L.d(TAG, "Path not set , data will not save")
            return
        }

        //audio config had been set?
        if (recordConfig == null) {
            L.d(TAG, "RecordConfig not set , data will not save")
            return
        }
        recordFile = File(filePath)
        if (recordFile!!.exists()) {
            recordFile!!.delete()
        } else {
            if (!recordFile!!.parentFile.exists()) {
                recordFile!!.parentFile.mkdirs()
            }
        }


        //bits per sample
        val bitPerSample = if (recordConfig!!.audioFormat == AudioFormat.ENCODING_PCM_16BIT) 16 else 8

        //audio sample rate
        val sampleRate = recordConfig!!.sampleRate
        //file audio channel
        val channels = if (recordConfig!!.channelConfig ==
            AudioFormat.CHANNEL_IN_MONO
        ) 1 else 2
        //bytes per second
        val byteRate = bitPerSample * sampleRate * channels / 8
        //BlockAlign
        val blockAlign = bitPerSample * channels / 8
        outputFile = RandomAccessFile(recordFile!!, "rw")
        outputFile!!.setLength(0) /* Set file length to 0, to prevent unexpected behavior in case the file already existed */
        // The header is 44 bytes: 12 for RIFF, 8 + 16 for fmt, and 8 for the data chunk header.
        // Audio data starts at offset 44.
        if (writeHeader) {
            /* Write file header */

            /*
             * RIFF chunk:
             * 1-4: "RIFF"
             * 5-8: file size - 8
             * 9-12: "WAVE"
             */
            outputFile!!.writeBytes("RIFF") // ChunkID
            outputFile!!.writeInt(0) // ChunkSize:  0 for the moment, correction at the end of recording
            outputFile!!.writeBytes("WAVE") // Format

            /*
             * fmt chunk:
             *
             * 1-4: "fmt " chunk id
             * 5-8: fmt chunk size, 16 for pcm
             * 9-10: audio encoding type, 1 for pcm
             * 11-12: channel count, 1 for mono and 2 for stereo
             * 13-16: sample rate, number of samples per second
             * 17-20: byte rate, sample rate * bits per sample * channels / 8
             * 21-22: block align, number of bytes occupied by one sample of all channels
             * 23-24: bits per sample
             */
            outputFile!!.writeBytes("fmt ")
            // RandomAccessFile writes big-endian, but WAV fields are little-endian, so each number
            // is byte-reversed. The ASCII tags are written as is.
            outputFile!!.writeInt(Integer.reverseBytes(16))
            outputFile!!.writeShort(java.lang.Short.reverseBytes(1.toShort()).toInt())
            outputFile!!.writeShort(java.lang.Short.reverseBytes(channels.toShort()).toInt())
            outputFile!!.writeInt(Integer.reverseBytes(sampleRate))
            outputFile!!.writeInt(Integer.reverseBytes(byteRate))
            outputFile!!.writeShort(java.lang.Short.reverseBytes(blockAlign.toShort()).toInt())
            outputFile!!.writeShort(java.lang.Short.reverseBytes(bitPerSample.toShort()).toInt())

            /*
             * data chunk:
             * 1-4: "data"
             * 5-8: audio data size
             */
            outputFile!!.writeBytes("data")
            // Offset 40 is patched by finishWavFile, as is the RIFF size at offset 4.
            outputFile!!.writeInt(0) // DataSize: 0 for the moment, correction at the end of recording
        }
        L.d(TAG, "saved file path: $filePath")
    }

    /**
     * finish save record audio file
     */
    @Throws(IOException::class)
    private fun finishWavFile() {
        try {
            if (outputFile == null) {
                listener?.onError("File save error exception occurs")
                return
            }
            if (writeHeader) {
                /*
                 * Fill in the sizes left open in the header:
                 * offset 4:  file size - 8
                 * offset 40: file size - 44
                 */
                val fileSize = outputFile!!.length()
                // Example: 44 header bytes + 1000 data bytes = 1044. That stores 1036 at offset 4
                // and 1000 at offset 40.
                val dataSize = fileSize - 8
                outputFile!!.seek(4) // Write size to RIFF header
                outputFile!!.writeInt(Integer.reverseBytes(dataSize.toInt()))
                outputFile!!.seek(40) // Write size to Subchunk2Size field
                outputFile!!.writeInt(Integer.reverseBytes((fileSize - 44).toInt()))
            }
            L.d(TAG, "file size: " + outputFile!!.length())
            listener?.onFileSaved(filePath!!)
        } finally {
            // The file is closed and the field cleared even when patching fails, so the handle
            // never stays open.
            if (outputFile != null) {
                outputFile!!.close()
                outputFile = null
            }
        }
    }

    /**
     * set audio config
     *
     * @param config audio config
     */
    fun setRecordConfig(config: XyzAudioRecorder.RecordConfig?) {
        recordConfig = config
    }

    /**
     * set audio path
     *
     * @param filePath filePath
     */
    fun setFilePath(filePath: String?) {
        this.filePath = filePath
    }

    companion object {
        private const val TAG = "AudioFileHelper"
    }
}
