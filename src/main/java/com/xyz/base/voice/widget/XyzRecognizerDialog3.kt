package com.xyz.base.voice.widget

import android.content.Context
import android.view.View

/**
 * The recording dialog of the device's recognizer, which can also show a plain text and hide the
 * wave line.
 */
class XyzRecognizerDialog3(context: Context) : XyzRecognizerDialog2(context) {

    fun setText(text: String) {
        textView.text = text
    }

    fun hideWaveLine() {
        waveLineView?.stopAnim()
        waveLineView?.visibility = View.GONE
    }
}
