/*
 * Wraps one `RecognizerStrategy` and forwards each interface call to it, so callers can work with
 * any backend through this class. The typed setters always store the listener here, but pass it on
 * only when the wrapped strategy is the matching concrete class. `strategy` has a private setter
 * and nothing here reassigns it, so each setter acts only at the moment it is called.
 */
package com.xyz.base.voice.business.strategy

import android.content.Context

import com.xyz.base.voice.listener.RecognizerListener

class RecognizerContext(recognizerStrategy: RecognizerStrategy) : RecognizerStrategy {

    /**
     * These three fields are only written here, by the matching setters.
     */
    private var googleListener: GoogleRecognizerStrategy.RecognitionListenerExt? = null
    private var listener: RecognizerListener? = null
    private var iflytekListener: com.iflytek.cloud.RecognizerListener? = null

    var strategy: RecognizerStrategy = recognizerStrategy
        private set

    override fun startRecording() {
        strategy.startRecording()
    }

    override fun cancelRecognizer() {
        strategy.cancelRecognizer()
    }

    override val type: RecognizerStrategy.RecognizerType
        get() = strategy.type

    /**
     * Reads return the strategy's mapped value, so on `OursGoogleRecognizerStrategy` setting
     * "mandarin" reads back as "zh_CN".
     */
    override var language: String
        get() = strategy.language
        set(value) {
            strategy.language = value
        }

    override fun init(context: Context) {
        strategy.init(context)
    }

    /**
     * For any other strategy type, the listener is only stored and has no effect.
     */
    fun setGoogleListener(listener: GoogleRecognizerStrategy.RecognitionListenerExt?) {
        this.googleListener = listener
        val strategy = this.strategy
        if (strategy is GoogleRecognizerStrategy) {
            (strategy as GoogleRecognizerStrategy).recognitionListener = listener
        }
    }

    fun setIflytekListener(recognizerListener: com.iflytek.cloud.RecognizerListener?) {
        this.iflytekListener = recognizerListener
        val strategy = this.strategy
        if (strategy is IFlyTekRecognizerStrategy) {
            (strategy as IFlyTekRecognizerStrategy).setRecognizerListener(recognizerListener)
        }
    }

    fun setOursGoogleListener(listener: RecognizerListener?) {
        this.listener = listener
        val strategy = this.strategy
        if (strategy is OursGoogleRecognizerStrategy) {
            (strategy as OursGoogleRecognizerStrategy).listener = listener
        }
    }

}
