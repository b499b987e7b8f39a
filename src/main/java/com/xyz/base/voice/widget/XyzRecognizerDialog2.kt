package com.xyz.base.voice.widget

import android.content.Context
import android.view.View
import android.view.Window
import android.widget.TextView
import androidx.annotation.StringRes
import com.xyz.base.voice.R

/**
 * The recording dialog: a prompt text and a wave line that follows the volume while listening.
 */
open class XyzRecognizerDialog2(context: Context) : android.app.Dialog(context) {

    protected val textView: TextView
    var waveLineView: WaveLineView? = null
        private set

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.voice_recognizer_dialog)
        textView = findViewById(R.id.voice_dialog_text)
        waveLineView = findViewById(R.id.voice_dialog_wave)
        findViewById<View>(R.id.voice_dialog_volume).visibility = View.GONE
    }

    /** Volume 0..100. */
    fun setVolume(volume: Int) {
        waveLineView?.setVolume(volume)
    }

    fun setTextResId(@StringRes textRes: Int) {
        textView.setText(textRes)
    }

    /** Listening: the begin prompt and a moving wave. */
    fun showRecognizerBegin() {
        textView.setText(R.string.recognizer_begin)
        waveLineView?.visibility = View.VISIBLE
        waveLineView?.startAnim()
    }

    /** Listening is over: the wave stops. */
    fun showRecognizerEnd() {
        waveLineView?.stopAnim()
    }

    /** Waiting for the text of what was heard. */
    fun showRecognizing() {
        textView.setText(R.string.recognizer_end)
    }

    /** Back to waiting for the text after a further stop of the recording. */
    fun showRecognizingAgain() {
        waveLineView?.stopAnim()
        showRecognizing()
    }
}
