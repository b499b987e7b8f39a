/*
 * Cancels the active recognizer through VoiceModule and turns each recognition outcome into a
 * pipe-separated analytics event for the listener subclasses. Subclasses call markStartTime at end
 * of speech and reportOutcome when a result or error arrives; the startTime field links the two
 * calls and is cleared after each report.
 */
package com.xyz.base.voice.listener

import android.content.Context
import com.xyz.base.reporter.action.ReporterManager
import com.xyz.base.reporter.utils.TimeUtils
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.PackageUtils
import com.xyz.base.voice.VoiceModule
import com.xyz.base.voice.business.strategy.RecognizerStrategy
import java.util.Locale

open class BaseRecognizerListener {

  private var startTime = 0L
  private val businessId = 11

  open fun cancelRecognizer() {
    VoiceModule.recognizerContext?.cancelRecognizer()
  }

  fun reportEvent(
    context: Context,
    businessData: String,
    extend: String
  ) {
    val now = System.currentTimeMillis()
    // only report once the given start date has passed
    if (TimeUtils.parseToMillis("2019.08.01", "yyyy.MM.dd") < now) {
      val mac = DeviceUtil.getMacAddress()
      val sn = DeviceUtil.getDeviceSn(context)
      val packageName = context.packageName
      val version = PackageUtils.getVersionName(context, packageName)
      val language = Locale.getDefault().language
      ReporterManager.sendEvent(businessId, mac, sn, now, packageName, version, language, businessData, extend)
    }
  }

  fun reportResult(
    context: Context,
    typeValue: Int,
    stateId: Int,
    lan: String,
    duration: Long,
    extend: String
  ) {
    // businessData is "0|type|state|language|duration"; for example typeValue 3, stateId 2, lan
    // "en" and duration 1500 give "0|3|2|en|1500".
    reportEvent(context,"0|$typeValue|$stateId|$lan|$duration",extend)
  }

  enum class State(val stateId: Int) {
    SUCCESS(0),
    SUCCESS_EMPTY(1),
    FAIL(2)
  }

  /**
   * 录音行为埋点
   * @param context Context
   * @param type RecognizerStrategy.RecognizerType
   * @param result String
   * @param state State
   */
  fun reportOutcome(
    context: Context,
    type: RecognizerStrategy.RecognizerType,
    result: String,
    state: State
  ) {
    // If markStartTime was not called since the last report, startTime becomes the current time
    // and the reported duration is about 0.
    startTime = if (this.startTime == 0L) System.currentTimeMillis() else this.startTime
    val endTime = System.currentTimeMillis()
    when (state) {
      State.SUCCESS,State.SUCCESS_EMPTY -> reportResult(context, type.value, state.stateId,VoiceModule.recognizerContext?.language?:"", System.currentTimeMillis() - startTime, result)
      // Failures prefix the message with "|" in the extend field, so "timeout" is sent as
      // "|timeout"; successes send the text unchanged.
      State.FAIL -> reportResult(context, type.value, state.stateId,VoiceModule.recognizerContext?.language?:"", System.currentTimeMillis() - startTime,"|$result")
    }
    // Reset so the next outcome needs a fresh markStartTime to get a real duration.
    startTime = 0L
  }

  fun markStartTime() {
    this.startTime = System.currentTimeMillis()
  }
}
