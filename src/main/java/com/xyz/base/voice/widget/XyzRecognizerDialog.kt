package com.xyz.base.voice.widget

import android.content.Context
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.StringRes
import com.xyz.base.voice.R

/**
 * The iFlyTek listening dialog: a prompt text and a volume meter.
 */
class XyzRecognizerDialog(context: Context) : android.app.Dialog(context) {

    private val textView: TextView
    private val volumeView: ImageView

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.voice_recognizer_dialog)
        textView = findViewById(R.id.voice_dialog_text)
        volumeView = findViewById(R.id.voice_dialog_volume)
        findViewById<View>(R.id.voice_dialog_wave).visibility = View.GONE
    }

    fun setText(@StringRes textRes: Int) {
        textView.setText(textRes)
    }

    /** The meter's level, 0..10000 for an empty to a full bar. */
    fun setVolumeLevel(level: Int) {
        volumeView.setImageLevel(level.coerceIn(0, 10000))
    }
}
