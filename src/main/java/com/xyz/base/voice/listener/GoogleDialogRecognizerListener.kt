/*
 * Adapts Android SpeechRecognizer callbacks to an on-screen recognizer dialog and to the base
 * class's outcome reporting. Ready-for-speech shows the dialog, RMS updates drive its volume
 * meter, and end of speech switches it to the recognizing state and starts the timer. Results,
 * partial results and errors dismiss it, and final results and errors are reported through
 * reportOutcome as the GOOGLE recognizer type.
 */
package com.xyz.base.voice.listener

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.Toast
import com.xyz.base.utils.L
import com.xyz.base.voice.R
import com.xyz.base.voice.business.strategy.GoogleRecognizerStrategy
import com.xyz.base.voice.business.strategy.RecognizerStrategy
import com.xyz.base.voice.widget.XyzRecognizerDialog3
import com.xyz.module.support.toast.Toasty

open class GoogleDialogRecognizerListener(val context: Context) : BaseRecognizerListener(), RecognitionListener,
  GoogleRecognizerStrategy.RecognitionListenerExt {

  /**
   * Created on first use; cancelling it clears the text, shows the wave line again and cancels the
   * recognizer via VoiceModule.
   */
  private val dialog by lazy {
    XyzRecognizerDialog3(context).apply {
      setOnCancelListener {
        setText("")
        waveLineView?.visibility = View.VISIBLE
        cancelRecognizer()
      }
    }
  }

  override fun onNoSpeech() {
    dialog.dismiss()
  }

  override fun onEndOfSpeech() {
    dialog.setTextResId(R.string.recognizer_end)
    dialog.waveLineView?.stopAnim()
    dialog.showRecognizerEnd()
    dialog.showRecognizingAgain()
    markStartTime()
  }


  override fun onError(error: Int) {
    val message = getErrorMessage(error)
    // The toast needs an Activity and must run on the UI thread; busy errors skip the toast but
    // are still reported below.
    if (context is Activity && error != SpeechRecognizer.ERROR_RECOGNIZER_BUSY) {
      context.runOnUiThread { Toasty.error(context, "error $message", Toast.LENGTH_SHORT).show() }
    }
    dialog.hideWaveLine()
    dialog.dismiss()
    L.debug("onError >>> $error -> ${getErrorMessage(error)}")
    reportOutcome(context, RecognizerStrategy.RecognizerType.GOOGLE, message, State.FAIL)
  }


  override fun onEvent(eventType: Int, params: Bundle?) {
    L.debug("onEvent >>> $eventType, $params")
  }

  /**
   * The first partial result already closes the dialog, before final results arrive.
   */
  override fun onPartialResults(partialResults: Bundle?) {
    dialog.hideWaveLine()
    dialog.dismiss()
  }

  override fun onReadyForSpeech(params: Bundle) {
    L.debug("onReadyForSpeech >>> $params")
    dialog.show()
    dialog.showRecognizerBegin()
  }

  override fun onResults(results: Bundle) {
    val result = getResultText(results)
    dialog.hideWaveLine()
    dialog.dismiss()
    // An empty string, also returned when the result list has no candidates, is reported as
    // SUCCESS_EMPTY.
    if (result.isEmpty()) {
      reportOutcome(context, RecognizerStrategy.RecognizerType.GOOGLE, result, State.SUCCESS_EMPTY)
    } else {
      reportOutcome(context, RecognizerStrategy.RecognizerType.GOOGLE, result, State.SUCCESS)
    }
    L.debug("onResults >>> $results")
  }

  override fun onRmsChanged(rmsdB: Float) {
    // Scales rmsdB so that 40 maps to 100; for example 10 gives 25, and values above 40 exceed
    // 100.
    dialog.setVolume((rmsdB / 40.0 * 100).toInt())
  }

  override fun onBufferReceived(buffer: ByteArray) {
  }

  override fun onBeginningOfSpeech() {
  }

  /**
   * Maps a SpeechRecognizer error code to a localized message; any code not listed falls back to
   * error_voice_unknow.
   */
  open fun getErrorMessage(error: Int): String {
    return context.getString(
      when (error) {
        SpeechRecognizer.ERROR_AUDIO -> R.string.error_voice_audio
        SpeechRecognizer.ERROR_CLIENT -> R.string.error_voice_client
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> R.string.error_voice_insufficient_permissions
        SpeechRecognizer.ERROR_NETWORK -> R.string.error_voice_network
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> R.string.error_voice_network_timeout
        SpeechRecognizer.ERROR_NO_MATCH -> R.string.error_voice_no_match
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> R.string.error_voice_recognizer_busy
        SpeechRecognizer.ERROR_SERVER -> R.string.error_voice_server
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> R.string.error_voice_speech_timeout
        else -> R.string.error_voice_unknow
      }
    )
  }

  /**
   * Takes the first, highest-ranked candidate from RESULTS_RECOGNITION, or an empty string if the
   * list is empty.
   */
  open fun getResultText(results: Bundle): String {
    L.info("onResults $results")
    val data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
    L.info("data $data")
    return data.firstOrNull() ?: ""
  }
}
