/*
 * Draws one horizontal sine line through the middle of the view. setVolume sets how tall it is,
 * and startAnim and stopAnim decide whether onDraw gives it any height and whether it asks for
 * another frame. While running, each frame shifts the phase and schedules the next draw 40 ms
 * later, so the line keeps moving until stopAnim.
 */
package com.xyz.base.voice.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.xyz.base.voice.R
import kotlin.math.PI
import kotlin.math.sin

/**
 * A sine line whose height follows the volume (0..100); while animated it moves along.
 */
class WaveLineView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * resources.displayMetrics.density
        color = ContextCompat.getColor(context, R.color.voice_wave)
    }
    private val path = Path()
    private var volume = 0
    private var phase = 0f
    var isRunning = false
        private set

    fun setVolume(volume: Int) {
        this.volume = volume.coerceIn(0, 100)
        invalidate()
    }

    fun startAnim() {
        isRunning = true
        invalidate()
    }

    fun stopAnim() {
        isRunning = false
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val mid = height / 2f
        // A flat line at rest; at full volume the wave fills the view's height.
        val amplitude = if (isRunning) mid * (0.1f + 0.9f * volume / 100f) else 0f
        path.reset()
        path.moveTo(0f, mid)
        for (x in 0..width step 4) {
            // Two full periods span the width: x from 0 to width gives an angle from 0 to 4π plus
            // phase. coerceAtLeast(1) keeps a zero width from dividing by zero.
            path.lineTo(x.toFloat(), mid + amplitude * sin(2 * PI * x / width.coerceAtLeast(1) * 2 + phase).toFloat())
        }
        canvas.drawPath(path, paint)
        if (isRunning) {
            // At 0.3 radians per 40 ms frame, the wave moves one period in about 21 frames (2π /
            // 0.3), or about 840 ms.
            phase += 0.3f
            postInvalidateDelayed(40)
        }
    }
}
