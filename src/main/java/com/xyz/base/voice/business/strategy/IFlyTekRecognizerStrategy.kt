/*
 * Wraps the iFlyTek cloud SpeechRecognizer behind RecognizerStrategy. init() registers the SDK
 * utility and creates the recognizer with the shared companion InitListener. It then applies a
 * fixed parameter set through configureRecognizer(), which records each session to VoiceModule's
 * WAV path. The RecognizerListener must be supplied through setRecognizerListener() before
 * startRecording(). startRecording() clears RecognizerResultUtils' cache, stops any session still
 * listening and starts a new one with that listener.
 */
package com.xyz.base.voice.business.strategy

import android.content.Context
import com.iflytek.cloud.InitListener
import com.iflytek.cloud.RecognizerListener
import com.iflytek.cloud.SpeechConstant
import com.iflytek.cloud.SpeechRecognizer
import com.iflytek.cloud.SpeechUtility
import com.xyz.base.utils.L
import com.xyz.base.voice.VoiceModule
import com.xyz.base.voice.util.RecognizerResultUtils
import java.util.Locale

class IFlyTekRecognizerStrategy : RecognizerStrategy {

    private var speechRecognizer: SpeechRecognizer? = null

    private var listener: RecognizerListener? = null

    init {
        // Calling getAudioFilePath() creates the Audio directory as a side effect.
        VoiceModule.getAudioFilePath()
        Locale.SIMPLIFIED_CHINESE.toString()
    }

    /**
     * Unlike the Google strategy, reads return the mapped iFlyTek code, not the raw value.
     */
    override var language: String = ""
        get() = RecognizerStrategy.mapLanguage(field, RecognizerStrategy.RecognizerType.IFLYTEK)
        set(value) {
            field = value

            // Before init() the recognizer is null. The stored language is then applied in
            // configureRecognizer() through the getter.
            speechRecognizer?.setParameter(SpeechConstant.LANGUAGE,
                RecognizerStrategy.mapLanguage(value, RecognizerStrategy.RecognizerType.IFLYTEK))
        }

    override fun startRecording() {
        L.i("startRecognizer ")
        L.i("listener is null ${listener == null} ")

        RecognizerResultUtils.clearCache()

        // Does nothing until init() has created the recognizer.
        speechRecognizer?.let {
            // A session that is still listening is stopped first, so startListening begins a new
            // one.
            if(it.isListening){
                it.stopListening()
            }
            L.d("ITA is listening >>> ${it.isListening}")
            it.startListening(listener)
        }
    }


    override fun cancelRecognizer() {
        L.i("cancelRecognizerv ")
        // Safe-call: before init() this does nothing.
        speechRecognizer?.cancel()
    }

    fun setRecognizerListener(listener: RecognizerListener?){
        L.i("value $listener")
        this.listener = listener
    }

    override val type: RecognizerStrategy.RecognizerType
        get() = RecognizerStrategy.RecognizerType.IFLYTEK

    override fun init(context: Context) {
        SpeechUtility.createUtility(context,
            SpeechConstant.APPID + "=" + "YOUR_IFLYTEK_APP_ID")
        speechRecognizer = SpeechRecognizer.createRecognizer(context, initListener)
        configureRecognizer()


    }



    private fun configureRecognizer() {
        // Setting PARAMS to null resets parameters set earlier, so this call must stay before the
        // others.
        speechRecognizer?.setParameter(SpeechConstant.PARAMS, null)
        // Read through the getter, so this is already the iFlyTek-mapped code.
        speechRecognizer?.setParameter(SpeechConstant.LANGUAGE, language)
        speechRecognizer?.setParameter("nunum", "0")

        // The SDK writes the recorded audio to this path, and AUDIO_FORMAT below sets it to wav.
        speechRecognizer?.setParameter(SpeechConstant.ASR_AUDIO_PATH, VoiceModule.getAudioFilePath())



        speechRecognizer?.setParameter(SpeechConstant.AUDIO_FORMAT, "wav")
        // Sets the end-of-speech and begin-of-speech silence limits to 1000 each; results come
        // back as JSON from the cloud engine.
        speechRecognizer?.setParameter(SpeechConstant.VAD_EOS, "1000")
        speechRecognizer?.setParameter(SpeechConstant.VAD_BOS, "1000")
        speechRecognizer?.setParameter(SpeechConstant.ACCENT, "")
        speechRecognizer?.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD)
        speechRecognizer?.setParameter(SpeechConstant.RESULT_TYPE, "json")
        speechRecognizer?.setParameter("asr_ptt", "0")
    }
    companion object {
        /**
         * Shared by all instances; it only logs the init code it receives.
         */
        private val initListener = InitListener { code -> L.i("SpeechRecognizer init() code = $code") }
    }
}
