/*
 * Records speech through a shared recorder. When the recorder reports a saved WAV file, the code
 * encodes it to FLAC, base64-encodes it and sends it to a speech recognition service, then passes
 * the transcript or the error to `listener`. `init` must run before `startRecording`, because it
 * sets `recorder` and `recordConfig`. `startRecording` attaches `statusListener`, and that
 * object's callbacks drive everything that follows, including stopping on sustained silence. The
 * `cancelled` flag links `cancelRecognizer` to `onFileSaveSuccess`, and `disposable` holds the one
 * pending request.
 */
package com.xyz.base.voice.business.strategy

import android.content.Context

import com.xyz.base.app.rx.RxHelper
import com.xyz.base.recorder.StatusListener
import com.xyz.base.recorder.XyzAudioRecorder
import com.xyz.base.service.ServiceProvider
import com.xyz.base.service.gcpspeech.bean.SpeechBody
import com.xyz.base.service.gcpspeech.bean.SpeechResult
import com.xyz.base.utils.L
import com.xyz.base.voice.VoiceModule
import com.xyz.base.voice.listener.RecognizerListener
import com.xyz.base.voice.util.FLAC_FileEncoder
import com.xyz.base.voice.util.FileUtils
import com.xyz.base.voice.util.WavUtil

import io.reactivex.disposables.Disposable

import java.io.File

class OursGoogleRecognizerStrategy : RecognizerStrategy {
    var listener: RecognizerListener? = null

    /**
     * The getter maps the stored raw name on every read, so setting "cantonese" reads back as
     * "yue-Hant-HK".
     */
    override var language: String = ""
        get() = RecognizerStrategy.mapLanguage(
            field,
            RecognizerStrategy.RecognizerType.OURSGOOGLE
        )

    /**
     * Stays null until `init`, so `startRecording` and `cancelRecognizer` do nothing before it.
     */
    var recorder: XyzAudioRecorder? = null
        private set
    lateinit var recordConfig: XyzAudioRecorder.RecordConfig

    /**
     * The same value feeds `recordConfig` and the request body, so the declared rate matches the
     * recorded audio.
     */
    var sampleRate: Int = 16000
        private set

    /**
     * Holds the recognize subscription. It is disposed when a recording starts, when the next file
     * is saved and when recognition is cancelled, so only the latest request can reach the
     * listener.
     */
    private var disposable: Disposable? = null

    // 取消标记：用户取消后置为 true，重新开始录音时复位
    private var cancelled: Boolean = false

    private val statusListener: StatusListener = object : StatusListener {
        // Counts consecutive negative volume reports. It is reset on start, on stop and on any
        // report of zero or more.
        private var silenceCount = 0
        private val silenceThreshold = 3 // 连续3次音量为负判定无人声

        override fun onFileSaveFailed(filePath: String?) {
            L.info("onFileSaveFailed $filePath")
            listener?.onFileSaveFailed(filePath)
        }

        override fun onFileSaveSuccess(filePath: String?) {
            // Checked before any encoding, so a file saved after `cancelRecognizer` is neither
            // converted nor uploaded.
            if (recorder?.let { isCancelled(it) } == true) {
                L.warn("XyzAudioRecorder[$recorder] is cancelled !!!");
                return
            }

            L.info("file $filePath");
            val sourceFile = File(filePath)
            // The WAV stays the source: its path goes to the listener and its length is measured,
            // while the FLAC copy is what gets uploaded.
            val targetFile = FileUtils.changeFileExtension(sourceFile, "flac")
            val aacEncoder = FLAC_FileEncoder()
            aacEncoder.setDebug(false)
            aacEncoder.encode(sourceFile, targetFile)
            listener?.onFileSaveSuccess(sourceFile.absolutePath)
            if (disposable != null && !disposable!!.isDisposed) {
                disposable!!.dispose()
            }

            val base64 = FileUtils.encodeFileToBase64(targetFile)

            val wavDuration = WavUtil.getWavLength(sourceFile)
            L.info("    WavUtil.getWavLength(sourceFile) is $wavDuration")
            L.info("base64 $base64");
            // Recordings whose `getWavLength` value is 1500 or less send no request and report an
            // empty final result. For example, 1200 gives "" and 2000 sends the request.
            if (wavDuration > 1500) {
                // The request names "FLAC", the mapped language, the recording sample rate and the
                // alternative language codes from `VoiceModule`.
                val body = SpeechBody.apply(
                    base64,
                    "FLAC",
                    language,
                    sampleRate,
                    VoiceModule.getAlternativeLanguageCodes().toList()
                )
                L.info("this.getConfig() is ${body.config}")
                L.info("this.getAudio() is ${body.audio}")
                disposable = ServiceProvider.getSpeechService().recognize(
                    "YOUR_API_KEY",
                    body
                )
                    .compose(RxHelper.defaultSchedulers())
                    .subscribe({ item: SpeechResult ->
                        L.log(item)
                        // A response error is reported by its message. Otherwise only the first
                        // alternative of the first result is used, and a missing result or
                        // transcript yields "" flagged final.
                        if (item.error != null) {
                            listener?.onError(item.error!!.message)
                        } else {
                            if (item.results != null) {
                                listener?.onSpeechRecognized(
                                    item.results?.firstOrNull()?.alternatives?.firstOrNull()?.transcript
                                        ?: "", true
                                )

                            } else {
                                listener?.onSpeechRecognized("", true)
                            }

                        }

                    }, {
                        // A failed call passes the throwable itself to the listener.
                        listener?.onError(it)
                    }, {
                    })
            } else {
                // 录音过短，不发送识别请求，避免 400
                listener?.onSpeechRecognized("", true)
            }

        }

        override fun onPcmChunk(chunk: ShortArray?, size: Int) {
            for (i in 0 until  size step 60) {
            }

            listener?.onRecordData(chunk, size)
        }

        override fun onError(
            resultCode: Int,
            msg: String?,
        ) {
            L.info("录音错误$msg")
            listener?.onRecordError(resultCode, msg)
        }

        override fun onStartRecording() {
            listener?.onStartRecording()
            // Disposing here stops a late result from the previous utterance reaching the listener
            // after a new recording begins.
            if (disposable != null && !disposable!!.isDisposed) {
                disposable!!.dispose()
            }
            silenceCount = 0

            L.debug("MainActivity 开始录音")
        }

        override fun onStopRecording() {
            L.info("onStopRecording")
            listener?.onStopRecording()

            silenceCount = 0
        }

        override fun onVolumeChanged(volume: Int) {

            L.debug("volume >>> $volume")

            // 负数累计静音次数；其余情况直接重置
            if (volume < 0) {
                silenceCount++
                if (silenceCount >= silenceThreshold) {
                    // 静音持续，触发结束并停止录音
                    silenceCount = 0
                    // Recording is stopped before `onEndOfSpeech` is delivered.
                    stopRecording()
                    listener?.onEndOfSpeech()
                }
            } else {
                // 大于等于 0 说明有人声，重置计数
                silenceCount = 0
            }

            listener?.onVolumeChanged(volume)
        }

    }


    /**
     * The output path, config, maximum duration and status listener are all set before `start`, so
     * the first callbacks already go to `statusListener`.
     */
    override fun startRecording() {
        L.info("record")

        recorder?.setOutputPath(VoiceModule.getAudioFilePath())
        recorder?.let {
            it.setRecordConfig(recordConfig)
            // `VoiceModule.timeout` is multiplied by 1000, so 10 becomes a limit of 10000.
            it.setMaxDuration((VoiceModule.timeout * 1000).toInt())
            it.setVolumeInterval(200)
        }
        recorder?.setStatusListener(statusListener)
        recorder?.let {
            // `resumeRecording` clears the cancel flag before starting, so a new recording after a
            // cancel gets uploaded again.
            resumeRecording(it)

        }
    }


    /**
     * The flag is set before `stop`, so any file the stop produces is ignored. The pending request
     * is then disposed.
     */
    override fun cancelRecognizer() {
        L.debug("GoogleDialogRecognizer >>> cancelRecognizer")
        recorder?.let { cancelRecording(it) }
        disposable?.dispose()
    }


    private fun cancelRecording(recorder: XyzAudioRecorder) {
        this.cancelled = true
        recorder.stop()
    }

    private fun isCancelled(recorder: XyzAudioRecorder): Boolean {
        return this.cancelled
    }

    private fun resumeRecording(recorder: XyzAudioRecorder) {
        this.cancelled = false
        recorder.start()
    }

    override val type: RecognizerStrategy.RecognizerType
        get() = RecognizerStrategy.RecognizerType.OURSGOOGLE

    /**
     * Uses the shared recorder instance from `getInstance` and builds the config that
     * `startRecording` applies.
     */
    override fun init(context: Context) {
        recorder = XyzAudioRecorder.getInstance()
        recorder?.init(context)
        recordConfig = XyzAudioRecorder.RecordConfig(
            1,             // 单声道
            sampleRate,    // 16kHz
            16,            // 16 位
            2
        )
    }


    /**
     * Called by `statusListener` on sustained silence. Unlike `cancelRecognizer`, it leaves
     * `cancelled` unset, so a file saved afterwards is still processed.
     */
    fun stopRecording() {
        recorder?.let {
            it.let {
                it.stop()
            }
        }
    }
}
