/*
 * Sizes a video surface to a chosen aspect ratio and scale mode. The surface callback records the
 * surface's width and height as the video size. ratio reads either that size or a fixed 16:9, 4:3
 * or 21:9 value, and onMeasure combines it with the scale mode to pick the measured size. Changing
 * either mode or the recorded size posts requestLayout, so the new size applies on the next layout
 * pass.
 */
package com.callara.vlive.view

import android.content.Context
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

import androidx.annotation.IntDef

import com.xyz.base.utils.L

class XyzSurfaceView @JvmOverloads constructor(context: Context?, attrs: AttributeSet? = null,
                                               defStyleAttr: Int = 0) : SurfaceView(context, attrs, defStyleAttr) {
    @RatioMode
    var ratioMode = 0
        private set

    @ScaleMode
    var scaleMode = 2
        private set
    private var videoWidth = 0
    /**
     * Taken as the video's native height; ratioVideoWidth is derived from it, so a value of 0
     * makes both ratioVideoWidth and ratioVideoHeight 0.
     */
    var originalVideoHeight = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = MeasureSpec.getSize(widthMeasureSpec)
        var height = MeasureSpec.getSize(heightMeasureSpec)
        val screenW = width.toFloat()
        val screenH = height.toFloat()
        var targetW = width
        var targetH = height
        // Example: RATIO_4_3 with originalVideoHeight 720 gives 960 by 720, a videoRatio of about
        // 1.33. On a 1920 by 1080 spec (about 1.78) the else branch runs, where mode 1 yields 1440
        // by 1080 and mode 3 yields 1920 by 1440.
        val videoRatio: Float = ratioVideoWidth.toFloat() / ratioVideoHeight.toFloat()

        val screenRatio = screenW * 1.0f / screenH
        // In both branches, mode 1 fits the ratio inside the given size and mode 3 fills it and
        // overflows on one side; the branch only decides which side that is.
        if (videoRatio > screenRatio) {
            when (scaleMode) {
                // Mode 2 takes the whole given size and mode 0 the video's own size, both ignoring
                // the other dimension's ratio.
                2 -> {
                    targetW = width
                    targetH = height
                }
                3 -> {
                    targetW = (screenH * ratio).toInt()
                    targetH = height
                }
                0 -> {
                    targetW = ratioVideoWidth
                    targetH = ratioVideoHeight
                }
                1 -> {
                    targetW = width
                    targetH = (screenW / ratio).toInt()
                }
            }
        } else {
            when (scaleMode) {
                2 -> {
                    targetW = width
                    targetH = height
                }
                3 -> {
                    targetW = width
                    targetH = (screenW / ratio).toInt()
                }
                0 -> {
                    targetW = ratioVideoWidth
                    targetH = ratioVideoHeight
                }
                1 -> {
                    targetW = (screenH * ratio).toInt()
                    targetH = height
                }
            }
        }
        // A 0 target, as when no surface size is known yet and mode 0 is active, falls back to the
        // spec size.
        width = if (targetW == 0) width else targetW
        height = if (targetH == 0) height else targetH
        L.logMessage("onMeasure >>> $width, $height")
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))

    }

    val ratioVideoWidth: Int
        get() = (ratioVideoHeight * ratio).toInt()

    val ratioVideoHeight: Int
        get() = originalVideoHeight

    val ratio: Float
        get() = when (ratioMode) {
            // Surface width over height; with a height of 0 this is infinite or NaN.
            RATIO_ADAPTER -> videoWidth * 1.0f / originalVideoHeight
            RATIO_16_9 -> 16 * 1.0f / 9
            RATIO_4_3 -> 4 * 1.0f / 3
            RATIO_21_9 -> 21 * 1.0f / 9
            else -> videoWidth * 1.0f / originalVideoHeight
        }

    fun setVideoRatioMode(@RatioMode mode: Int) {
        ratioMode = mode
        post(Runnable { requestLayout() })
        L.logMessage("setVideoRatioMode >>> $mode, ${isAttachedToWindow}")
    }


    fun setVideoScaleMode(@ScaleMode mode: Int) {
        scaleMode = mode
        post { requestLayout() }
        L.logMessage("setVideoScaleMode >>> $mode, ${isAttachedToWindow}")
    }

    @IntDef(SCALE_NONE, SCALE_FIT_CENTER, SCALE_CENTER_CROP, SCALE_FIT_INSIDE)
    @Retention(AnnotationRetention.SOURCE)
    annotation class ScaleMode

    @IntDef(RATIO_ADAPTER, RATIO_4_3, RATIO_16_9, RATIO_21_9)
    @Retention(AnnotationRetention.SOURCE)
    annotation class RatioMode


    init {
        holder.addCallback(object : SurfaceHolder.Callback2 {
            override fun surfaceRedrawNeeded(holder: SurfaceHolder) {
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // Returning early on an unchanged size stops the posted relayout from repeating
                // when the surface reports the same dimensions again.
                if (videoWidth == width && originalVideoHeight == height) return
                videoWidth = width
                originalVideoHeight = height
                this@XyzSurfaceView.post { requestLayout() }
            }

            override fun surfaceCreated(holder: SurfaceHolder) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // After removal, later surfaces from this holder no longer update the recorded
                // size.
                holder.removeCallback(this)
            }
        })

        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)

        // Overrides the field default of 2, so a new view starts in mode 1 with the adapter ratio.
        setVideoScaleMode(SCALE_FIT_CENTER)

        setVideoRatioMode(RATIO_ADAPTER)
    }

    companion object {
        const val RATIO_ADAPTER = 0
        const val RATIO_4_3 = 1
        const val RATIO_16_9 = 2
        const val RATIO_21_9 = 3
        const val SCALE_NONE = 0
        const val SCALE_FIT_CENTER = 1
        const val SCALE_CENTER_CROP = 2
        const val SCALE_FIT_INSIDE = 3
    }
}
