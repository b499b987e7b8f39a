package com.xyz.module.support.view.codeview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * One box of VerificationCodeView. In password mode it hides its digit and draws a dot of the given
 * radius in the text colour instead.
 */
class PwdTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var radius = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun drawPwd(radius: Float) {
        this.radius = radius
        invalidate()
    }

    fun clearPwd() {
        radius = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        if (radius > 0) {
            paint.color = currentTextColor
            canvas.drawCircle(width / 2f, height / 2f, radius, paint)
        } else {
            super.onDraw(canvas)
        }
    }
}
