/*
 * Connects iFlyTek recognizer callbacks to an on-screen dialog and to the base class's outcome
 * reporting. Beginning of speech, or event 22002, shows the dialog; end of speech dismisses it and
 * starts the timer; results and errors are reported as the IFLYTEK recognizer type.
 */
package com.xyz.base.voice.listener

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.iflytek.cloud.RecognizerResult
import com.iflytek.cloud.SpeechError
import com.xyz.base.utils.L
import com.xyz.base.voice.R
import com.xyz.base.voice.business.strategy.RecognizerStrategy
import com.xyz.base.voice.util.RecognizerResultUtils
import com.xyz.base.voice.widget.XyzRecognizerDialog
import com.xyz.module.support.toast.Toasty
import kotlin.math.roundToInt

open class IFlyTekDialogRecognizerListener(val context: Context): BaseRecognizerListener(), com.iflytek.cloud.RecognizerListener {

  /**
   * Built on first use; cancelling it cancels the recognizer via VoiceModule.
   */
  val dialog by lazy {
    XyzRecognizerDialog(context).apply {
      setOnCancelListener {
        cancelRecognizer()
      }
    }
  }

  override fun onBeginOfSpeech() {
    L.debug("onBeginOfSpeech")
    dialog.show()
    dialog.setText(R.string.recognizer_begin)
  }

  override fun onEndOfSpeech() {
    L.debug("onEndOfSpeech")
    dialog.setText(R.string.recognizer_end)
    dialog.dismiss()
    markStartTime()
  }

  override fun onError(error: SpeechError) {
    L.debug("onError >>> $error")
    dialog.dismiss()
    if (context is Activity) {
      context.runOnUiThread {
        Toasty.error(context, "error ${error.errorCode}", Toast.LENGTH_SHORT).show()
      }
    }
    // The result string is "code-description", which reportOutcome then prefixes with "|".
    reportOutcome(context, RecognizerStrategy.RecognizerType.IFLYTEK, "${error.errorCode}-${error.errorDescription}", State.FAIL)
  }

  override fun onVolumeChanged(volume: Int, data: ByteArray?) {
    L.debug("onVolumeChanged >>> $volume, ${data?.size}")
    // Scales volume so that 30 maps to 10000; for example 15 gives 5000 and 3 gives 1000.
    dialog.setVolumeLevel(((volume.toFloat() / 30) * 10000).roundToInt())
  }

  override fun onEvent(eventType: Int, arg1: Int, arg2: Int, obj: Bundle?) {
    L.debug("onEvent >>> $eventType, $arg1, $arg2, $obj")
    if (eventType == 22002) {
      dialog.show()
      dialog.setText(R.string.recognizer_begin)
    }
  }

  /**
   * Reports on every call whatever isLast is; because reportOutcome clears startTime, calls after
   * the first report a duration near 0.
   */
  override fun onResult(result: RecognizerResult?, isLast: Boolean) {
    L.debug("onResult >>> $result, $isLast")
    val text = getResultText(result, isLast)
    if (text.isEmpty()) {
      reportOutcome(context, RecognizerStrategy.RecognizerType.IFLYTEK, text, State.SUCCESS_EMPTY)
    } else {
      reportOutcome(context, RecognizerStrategy.RecognizerType.IFLYTEK, text, State.SUCCESS)
    }
    dialog.dismiss()
  }

  /**
   * isLast is ignored; a null result yields an empty string, which is reported as SUCCESS_EMPTY.
   */
  open fun getResultText(result: RecognizerResult?, isLast: Boolean): String {
    return result?.run {
      RecognizerResultUtils.accumulateResult(result)
    } ?: ""
  }
}
