package com.callara.vlive.view

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView

/**
 * TextureView twin of [XyzSurfaceView]: measures itself by the same ratio and scale modes, from the
 * video size that the player hands in through [setVideoSize].
 */
class XyzTextureView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null,
                                               defStyleAttr: Int = 0) : TextureView(context!!, attrs, defStyleAttr) {
    @XyzSurfaceView.RatioMode
    var ratioMode = XyzSurfaceView.RATIO_ADAPTER
        private set

    @XyzSurfaceView.ScaleMode
    var scaleMode = XyzSurfaceView.SCALE_FIT_CENTER
        private set
    private var videoWidth = 0
    private var videoHeight = 0

    private val ratio: Float
        get() = when (ratioMode) {
            XyzSurfaceView.RATIO_16_9 -> 16f / 9
            XyzSurfaceView.RATIO_4_3 -> 4f / 3
            XyzSurfaceView.RATIO_21_9 -> 21f / 9
            else -> videoWidth * 1.0f / videoHeight
        }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        var targetW = width
        var targetH = height
        // With no video size yet the ratio is NaN and the offered size is kept.
        if (videoHeight > 0 && height > 0) {
            val wider = ratio > width * 1.0f / height
            when (scaleMode) {
                XyzSurfaceView.SCALE_NONE -> {
                    targetW = (videoHeight * ratio).toInt()
                    targetH = videoHeight
                }
                // fit center: the whole picture inside; fit inside: the picture fills, cropping the rest
                XyzSurfaceView.SCALE_FIT_CENTER, XyzSurfaceView.SCALE_FIT_INSIDE -> {
                    if (wider == (scaleMode == XyzSurfaceView.SCALE_FIT_CENTER)) {
                        targetH = (width / ratio).toInt()
                    } else {
                        targetW = (height * ratio).toInt()
                    }
                }
            }
        }
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(if (targetW == 0) width else targetW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(if (targetH == 0) height else targetH, MeasureSpec.EXACTLY))
    }

    fun setVideoRatioMode(@XyzSurfaceView.RatioMode mode: Int) {
        ratioMode = mode
        post { requestLayout() }
    }

    fun setVideoScaleMode(@XyzSurfaceView.ScaleMode mode: Int) {
        scaleMode = mode
        post { requestLayout() }
    }

    fun setVideoSize(width: Int, height: Int) {
        if (videoWidth == width && videoHeight == height) return
        videoWidth = width
        videoHeight = height
        post { requestLayout() }
    }
}
