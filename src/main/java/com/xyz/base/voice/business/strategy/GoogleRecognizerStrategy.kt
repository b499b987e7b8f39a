/*
 * Drives Android's platform SpeechRecognizer for one free-form recognition at a time and forwards
 * its callbacks to recognitionListener. Each startRecording() swaps in a fresh InnerListener and
 * releases the old one, so the released flag drops late callbacks from an earlier session.
 * InnerListener also runs main-thread timers. 500 ms after speech begins with no volume update, it
 * reports onNoSpeech() and cancels. 500 ms after the last volume update, it stops listening and
 * ends speech itself. The language setter writes the mapped code into the shared intent, which
 * startListening then sends.
 */
package com.xyz.base.voice.business.strategy

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.xyz.base.utils.L
import com.xyz.base.utils.kt.isNotNull
import java.util.Locale

class GoogleRecognizerStrategy : RecognizerStrategy {

    /**
     * Stays null when the device reports recognition unavailable; start and cancel then only touch
     * the listener fields.
     */
    private var speechRecognizer: SpeechRecognizer? = null

    private var innerListener: InnerListener? = null

    /**
     * Receives every forwarded callback plus onNoSpeech(); when null, events are only logged.
     */
    var recognitionListener: RecognitionListenerExt? = null

    /**
     * Reused for every session, so extras added by the language setter persist across
     * startListening calls.
     */
    private val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)


    init {
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        // Asks the platform to treat 2000 ms of silence as complete input; EXTRA_MAX_RESULTS asks
        // for a single result.
        intent.putExtra("android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS", 2000)
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
    }




    override var language: String = ""
        set(value) {
            // The intent gets the Google-mapped code while the field keeps the raw value, so
            // reading language returns what was set, not the mapped code.
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, RecognizerStrategy.mapLanguage(value, RecognizerStrategy.RecognizerType.GOOGLE))

            field = value
        }

    override fun startRecording() {
        L.d("GoogleDialogRecognizer >>> startRecognizer}")


        speechRecognizer?.let {
            // Releasing the previous listener first clears its timers, so none of them can stop or
            // cancel the new session.
            InnerListener().let { newInnerListener ->
                innerListener?.release()
                innerListener = newInnerListener
                it.setRecognitionListener(newInnerListener)
            }
        }

        speechRecognizer?.startListening(intent)
    }

    override fun cancelRecognizer() {
        // innerListener is set by startRecording() and nulled below, so a cancel with no session
        // started, or a repeated cancel, returns here.
        if(!innerListener.isNotNull()){
            return
        }

        L.d("GoogleDialogRecognizer >>> cancelRecognizer")
        L.d("Google speech service is listening >>> ${innerListener.isNotNull()}")

        // Released before stop and cancel, so any callbacks those calls trigger are ignored.
        innerListener?.release()
        speechRecognizer?.stopListening()
        speechRecognizer?.cancel()

        innerListener = null

        speechRecognizer?.setRecognitionListener(null)
    }




    override val type: RecognizerStrategy.RecognizerType
        get() = RecognizerStrategy.RecognizerType.GOOGLE

    override fun init(context: Context) {
        // When recognition is unavailable speechRecognizer stays null; the language then defaults
        // to zh_CN from Locale.SIMPLIFIED_CHINESE.
        if (SpeechRecognizer.isRecognitionAvailable(context)) {
            speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context)
        }

        val inputLanguage = Locale.SIMPLIFIED_CHINESE.toString()
        language = inputLanguage
    }




    private inner class InnerListener: RecognitionListener{
        /**
         * Uses the main looper, so the timers below run on the main thread; release() and several
         * callbacks clear all of its pending posts.
         */
        private val handler = Handler(Looper.getMainLooper())
        private var released: Boolean = false
        /**
         * Set by onBeginningOfSpeech; gates onRmsChanged's timer and makes onEndOfSpeech forward
         * only once per start.
         */
        private var speechStarted = false


        fun release(){
            handler.removeCallbacksAndMessages(null)
            released = true
        }


        override fun onBeginningOfSpeech() {
            if (released) {
                return
            }

            L.d("(${Integer.toHexString(hashCode())})onBeginningOfSpeech")

            speechStarted = true

            // 500毫秒内没有音量变化则视为没有说话，取消识别
            handler.postDelayed({
                // Runs only if no onRmsChanged or onReadyForSpeech cleared it within 500 ms; it
                // calls onNoSpeech() inside the log expression, then cancelRecognizer() releases
                // this listener.
                L.d("(${(recognitionListener?.onNoSpeech()?.hashCode() ?: 0)
                        .let { Integer.toHexString(it) }
                })onSpeedNothing")

                cancelRecognizer()
            }, 500)


            recognitionListener?.onBeginningOfSpeech()
        }

        override fun onBufferReceived(buffer: ByteArray?) {
            if (released) {
                return
            }

            L.d("(${Integer.toHexString(hashCode())})onBufferReceived >>> ${buffer?.size}")

            recognitionListener?.onBufferReceived(buffer)
        }

        override fun onEndOfSpeech() {
            if (released) {
                return
            }

            L.d("(${Integer.toHexString(hashCode())})onEndOfSpeech")

            // Guarded so the timer-driven call from onRmsChanged and a later platform
            // onEndOfSpeech forward end of speech only once.
            if(speechStarted){
                handler.removeCallbacksAndMessages(null)
                speechStarted = false

                recognitionListener?.onEndOfSpeech()
            }
        }

        override fun onError(error: Int) {
            if (released) {
                return
            }

            L.d("(${Integer.toHexString(hashCode())})onError >>> $error")

            recognitionListener?.onError(error)
        }


        override fun onEvent(eventType: Int, params: Bundle?) {
            if (released) {
                return
            }

            L.d("(${Integer.toHexString(hashCode())})onEvent >>> $eventType, $params")

            recognitionListener?.onEvent(eventType, params)
        }


        override fun onPartialResults(partialResults: Bundle?) {
            if (released) {
                return
            }

            L.d("(${Integer.toHexString(hashCode())})onPartialResults >>> $partialResults")

            recognitionListener?.onPartialResults(partialResults)
        }


        override fun onReadyForSpeech(params: Bundle?) {
            if (released) {
                return
            }

            L.d("(${Integer.toHexString(hashCode())})onReadyForSpeech >>> $params")

            recognitionListener?.onReadyForSpeech(params)

            // Clears any pending timer at readiness, after the callback has been forwarded.
            handler.removeCallbacksAndMessages(null)

        }

        override fun onResults(results: Bundle?) {
            if (released) {
                return
            }

            L.d("(${Integer.toHexString(hashCode())})onResults >>> $results")

            recognitionListener?.onResults(results)
        }

        override fun onRmsChanged(rmsdB: Float) {
            if (released) {
                return
            }

            // Volume updates before onBeginningOfSpeech neither arm the timer nor get forwarded.
            if(!speechStarted){
                return
            }

            // 500毫秒内没有新的音量变化则手动停止识别
            handler.removeCallbacksAndMessages(null)
            // Each update restarts the 500 ms window; for example, updates at 0, 200 and 400 ms
            // lead to a stop at 900 ms unless another update arrives.
            handler.postDelayed({
                if (released) {
                    return@postDelayed
                }
                // Calls onEndOfSpeech() directly, which clears speechStarted and forwards the end
                // even if the platform later sends its own.
                speechRecognizer?.stopListening()
                onEndOfSpeech()

            }, 500)

            recognitionListener?.onRmsChanged(rmsdB)
        }
    }

    /**
     * Extends the platform listener with onNoSpeech(), called when the 500 ms no-volume timeout
     * cancels a session.
     */
    interface RecognitionListenerExt: RecognitionListener{
        fun onNoSpeech()
    }
}
