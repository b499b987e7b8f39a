/*
 * Connects the RecognizerListener callbacks of the recording pipeline to an on-screen dialog and
 * to the base class's outcome reporting, tagged OURSGOOGLE. Start of recording shows the dialog,
 * volume updates feed its meter, and end of speech starts the timer. Recognized text or an error
 * dismisses the dialog and is reported once.
 */
package com.xyz.base.voice.listener

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import com.xyz.base.utils.L
import com.xyz.base.voice.R
import com.xyz.base.voice.business.strategy.RecognizerStrategy
import com.xyz.base.voice.widget.XyzRecognizerDialog2
import com.xyz.module.support.toast.Toasty

open class OurGoogleDialogRecognizerListener(val context: Context) : BaseRecognizerListener(), RecognizerListener {

  val dialog by lazy {
    XyzRecognizerDialog2(context).apply {
      setOnCancelListener {
        cancelRecognizer()
      }
    }
  }

  override fun onRecordData(data: ShortArray?, size: Int) {
    L.info("onRecordData")
  }

  /**
   * Delegates to onError(String), which dismisses again and reports the message as a failure.
   */
  override fun onRecordError(code: Int, message: String?) {
    L.info("onRecordError ")
    dialog.dismiss()
    onError(message)
  }

  override fun onVolumeChanged(volume: Int) {

    dialog?.setVolume(volume)
  }

  override fun onStopRecording() {
    L.info("onStopRecording")
    dialog?.showRecognizingAgain()
  }

  /**
   * The file path, not an error message, is passed on and reported as the failure text.
   */
  override fun onFileSaveFailed(path: String?) {
    L.info("onFileSaveFailed")
    onError(path)
    dialog?.dismiss()
  }

  override fun onFileSaveSuccess(path: String?) {
    L.info("onFileSaveSuccess")
    dialog?.show()
  }

  override fun onSpeechRecognized(text: String?, isFinal: Boolean) {
    L.info("onSpeechRecognized ")
    dialog?.showRecognizing()
    dialog?.dismiss()
    // TextUtils.isEmpty is true for null, so text is non-null in the else branch; isFinal is not
    // checked, so every callback reports.
    if (TextUtils.isEmpty(text)) {
      reportOutcome(context, RecognizerStrategy.RecognizerType.OURSGOOGLE, "", State.SUCCESS_EMPTY)
    } else {
      reportOutcome(context, RecognizerStrategy.RecognizerType.OURSGOOGLE, text!!, State.SUCCESS)
    }
  }

  override fun onStartRecording() {
    L.info("onStartRecording")
    dialog.show()
    dialog.showRecognizerBegin()
  }

  override fun onEndOfSpeech() {
    L.info("onEndOfSpeech")
    dialog?.setTextResId(R.string.recognizer_end)
    dialog?.dismiss()
    dialog?.waveLineView?.stopAnim()
    dialog?.showRecognizerEnd()
    markStartTime()
  }

  override fun onError(th: Throwable) {
    L.info("onError")
    dialog?.dismiss()
    // If context is not an Activity, the cast throws inside runCatching, so the toast is skipped
    // but the failure is still reported.
    kotlin.runCatching {
      val activity = context as Activity
      th.printStackTrace()
      activity.runOnUiThread { Toasty.error(context, "error ${th.message}", Toast.LENGTH_SHORT).show() }
    }
    reportOutcome(context, RecognizerStrategy.RecognizerType.OURSGOOGLE, th.message ?: "", State.FAIL)

  }

  override fun onError(message: String?) {
    L.info("onError")
    dialog?.dismiss()
    kotlin.runCatching {
      val m = message
      val activity = context as Activity
      activity.runOnUiThread { Toasty.error(context, "error $m", Toast.LENGTH_SHORT).show() }
    }
   reportOutcome(context, RecognizerStrategy.RecognizerType.OURSGOOGLE, message ?: "", State.FAIL)

  }
}
