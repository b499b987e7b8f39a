package com.xyz.base.voice.listener

import android.content.Context
import android.os.Bundle
import com.iflytek.cloud.RecognizerResult
import com.xyz.base.voice.VoiceModule
import com.xyz.base.voice.business.strategy.RecognizerStrategy

/**
 * Puts the dialog listener of a recognizer type on VoiceModule's recognizer context. The listener
 * shows the dialog, reports the outcome, and hands each final, non-empty text to onResult.
 */
object RecognizerListenerHelper {

    fun registerListener(type: RecognizerStrategy.RecognizerType, context: Context, onResult: (String) -> Unit) {
        val recognizerContext = VoiceModule.recognizerContext ?: return
        when (type) {
            RecognizerStrategy.RecognizerType.GOOGLE -> recognizerContext.setGoogleListener(
                object : GoogleDialogRecognizerListener(context) {
                    override fun getResultText(results: Bundle): String =
                        super.getResultText(results).also { if (it.isNotEmpty()) onResult(it) }
                })

            RecognizerStrategy.RecognizerType.IFLYTEK -> recognizerContext.setIflytekListener(
                object : IFlyTekDialogRecognizerListener(context) {
                    override fun getResultText(result: RecognizerResult?, isLast: Boolean): String =
                        super.getResultText(result, isLast).also { if (isLast && it.isNotEmpty()) onResult(it) }
                })

            RecognizerStrategy.RecognizerType.OURSGOOGLE -> recognizerContext.setOursGoogleListener(
                object : OurGoogleDialogRecognizerListener(context) {
                    override fun onSpeechRecognized(text: String?, isFinal: Boolean) {
                        super.onSpeechRecognized(text, isFinal)
                        if (isFinal && !text.isNullOrEmpty()) onResult(text)
                    }
                })
        }
    }

    fun unregisterListener(type: RecognizerStrategy.RecognizerType) {
        val recognizerContext = VoiceModule.recognizerContext ?: return
        when (type) {
            RecognizerStrategy.RecognizerType.GOOGLE -> recognizerContext.setGoogleListener(null)
            RecognizerStrategy.RecognizerType.IFLYTEK -> recognizerContext.setIflytekListener(null)
            RecognizerStrategy.RecognizerType.OURSGOOGLE -> recognizerContext.setOursGoogleListener(null)
        }
    }
}
