/*
 * Adds bounded retry on playback errors, ratio and scale modes that drive measurement, and
 * reflective access to private VideoView fields. This view registers itself as VideoView's error
 * and prepared listener and keeps caller listeners in fields. play sets the retry budget; each
 * error restarts the stored URL until it runs out, and a successful prepare refills it. A surface
 * callback records the surface size that ratio and onMeasure use.
 */
package com.callara.vlive.view

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaPlayer.OnBufferingUpdateListener
import android.media.MediaPlayer.OnErrorListener
import android.media.MediaPlayer.OnPreparedListener
import android.net.Uri
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.View
import android.widget.VideoView

class SvcVideoView @JvmOverloads constructor(
        context: Context?,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : VideoView(context, attrs, defStyleAttr), OnErrorListener, OnPreparedListener {
    private var videoUrl: String? = null

    private var originalVideoWidth = 0
    var originalVideoHeight = 0
    private var errorListener: OnErrorListener? = null
    private var preparedListener: OnPreparedListener? = null
    /**
     * kRetryOnError is the configured budget; retryCount is what remains, reset by play,
     * onPrepared and setRetryOnError.
     */
    private var kRetryOnError = 0
    private var retryCount = 0
    private var retryListener: OnRetryListener? = null

    @RatioMode
    private var currentRatioMode = 0

    @ScaleMode
    private var scale = 2
    /**
     * Any current playback is stopped first; videoUrl is kept so retries and resume can replay it.
     */
    private fun startPlayback(playUrl: String?) {
        stopPlayback()
        setVideoURI(Uri.parse(playUrl))
        start()
        videoUrl = playUrl
    }

    fun play(playUrl: String?) {
        retryCount = kRetryOnError
        startPlayback(playUrl)
    }

    @RatioMode
    fun getRatioMode(): Int {
        return currentRatioMode
    }

    fun setVideoRatioMode(@RatioMode mode: Int) {
        currentRatioMode = mode
        requestLayout()
    }

    val mediaPlayer: MediaPlayer?
        get() {
            var mediaPlayer: MediaPlayer? = null
            // Any failure, including a null field failing the cast, is printed and yields null.
            try {
                val field = VideoView::class.java.getDeclaredField("mMediaPlayer")
                field.isAccessible = true
                mediaPlayer = field[this@SvcVideoView] as MediaPlayer
            } catch (e: Throwable) {
                e.printStackTrace()
            }
            return mediaPlayer
        }

    @ScaleMode
    fun getScaleMode(): Int {
        return scale
    }

    fun setVideoScaleMode(@ScaleMode scaleMode: Int) {
        scale = scaleMode
        requestLayout()
    }

    /**
     * 与ScaleType不相关，用于宽高计算
     */
    val ratio: Float
        get() {
            // Fixed modes ignore the surface size; default and unknown modes divide width by
            // height, e.g. 1920x1080 gives 1.78.
            when (currentRatioMode) {
                RatioMode.RATIO_DEFAULT -> return 1.0f * originalVideoWidth / originalVideoHeight
                RatioMode.RATIO_4_3 -> return 4.0f / 3
                RatioMode.RATIO_16_9 -> return 16.0f / 9
                RatioMode.RATIO_21_9 -> return 21.0f / 9
            }
            return 1.0f * originalVideoWidth / originalVideoHeight
        }
    val ratioVideoWidth: Int
        get() = (ratio * originalVideoHeight).toInt()
    val ratioVideoHeight: Int
        get() = originalVideoHeight

    /**
     * The caller's listener runs first and its answer is returned; retrying happens whatever it
     * answered.
     */
    override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        var result = false
        if (errorListener != null) {
            result = errorListener!!.onError(mediaPlayer, what, extra)
        }
        // Every error code takes the same path: with budget left, onRetry gets the remaining
        // count, the URL restarts, then the count drops; at zero only onRetriesExhausted fires.
        when (what) {
            -1004 -> if (retryCount > 0) {
                if (retryListener != null) {
                    retryListener!!.onRetry(retryCount)
                }
                startPlayback(videoUrl)
                retryCount--
            } else {
                if (retryListener != null) {
                    retryListener!!.onRetriesExhausted()
                }
            }
            else -> if (retryCount > 0) {
                if (retryListener != null) {
                    retryListener!!.onRetry(retryCount)
                }
                startPlayback(videoUrl)
                retryCount--
            } else {
                if (retryListener != null) {
                    retryListener!!.onRetriesExhausted()
                }
            }
        }
        return result
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var width = View.MeasureSpec.getSize(widthMeasureSpec)
        var height = View.MeasureSpec.getSize(heightMeasureSpec)
        // E.g. a 1080x1920 view and a 1920x1080 surface give 1.78 against 0.56, so mode 1 makes
        // 1080x607, mode 3 makes 3413x1920, mode 0 uses 1920x1080, and mode 2 keeps the view size.
        val widthScale = 1.0f * ratioVideoWidth / ratioVideoHeight
        val facW = 1.0f * width / height
        if (widthScale > facW) {
            if (scale == 0) {
                width = ratioVideoWidth
                height = ratioVideoHeight
            } else if (scale == 1) {
                height = (width / ratio).toInt()
            } else if (scale == 3) {
                width = (height * ratio).toInt()
            }
        } else {
            if (scale == 0) {
                width = ratioVideoWidth
                height = ratioVideoHeight
            } else if (scale == 1) {
                width = (height * ratio).toInt()
            } else if (scale == 3) {
                height = (width / ratio).toInt()
            }
        }
        // A zero result, as before any surface size is known, falls back to the offered size; the
        // result is then forced with EXACTLY.
        if (height == 0) {
            height = View.MeasureSpec.getSize(heightMeasureSpec)
        }
        if (width == 0) {
            width = View.MeasureSpec.getSize(widthMeasureSpec)
        }
        setMeasuredDimension(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        )
    }

    override fun onPrepared(mp: MediaPlayer) {
        // Refilling here means only consecutive failures use up the budget.
        retryCount = kRetryOnError
        if (preparedListener != null) {
            preparedListener!!.onPrepared(mp)
        }
    }

    override fun resume() {
        // Goes through play, so the retry budget is refilled too.
        play(videoUrl)
    }

    fun setOnBufferingUpdateListener(listener: OnBufferingUpdateListener?) {
        try {
            val clazz = VideoView::class.java
            // The field is private in VideoView. Failures are printed and ignored.
            val field = clazz.getDeclaredField("mBufferingUpdateListener")
            field.isAccessible = true
            field[this] = listener
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun setOnErrorListener(l: OnErrorListener) {
        errorListener = l
    }

    override fun setOnPreparedListener(l: OnPreparedListener) {
        preparedListener = l
    }

    /**
     * E.g. 3 allows three restarts before onRetriesExhausted.
     */
    fun setRetryOnError(retryOnError: Int) {
        kRetryOnError = retryOnError
        retryCount = retryOnError
    }

    fun setOnRetryListener(retryListener: OnRetryListener?) {
        this.retryListener = retryListener
    }

    override fun suspend() {
        // resume then replays the stored URL through play.
        stopPlayback()
    }

    companion object

    interface OnRetryListener {
        fun onRetry(retryCount: Int)
        fun onRetriesExhausted()
    }

    @Retention(AnnotationRetention.SOURCE)
    annotation class RatioMode {
        companion object {
            const val RATIO_DEFAULT = 0
            const val RATIO_4_3 = 1
            const val RATIO_16_9 = 2
            const val RATIO_21_9 = 3
        }
    }

    /**
     * 0: ratio size of the surface, 1: fit inside the view,
     * 2: stretch to the view, 3: fill the view and crop
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class ScaleMode

    init {
        // Registered through super, since the overridden setters only store caller listeners.
        super.setOnErrorListener(this)
        super.setOnPreparedListener(this)
        // The callback removes itself when the surface is destroyed, so later surfaces no longer
        // update the size.
        holder.addCallback(object : SurfaceHolder.Callback2 {
            override fun surfaceRedrawNeeded(surfaceHolder: SurfaceHolder) {}
            override fun surfaceCreated(surfaceHolder: SurfaceHolder) {}
            override fun surfaceChanged(surfaceHolder: SurfaceHolder, i: Int, w: Int, h: Int) {
                if (originalVideoWidth != w || originalVideoHeight != h) {
                    originalVideoWidth = w
                    originalVideoHeight = h
                    requestLayout()
                }
            }

            override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
                surfaceHolder.removeCallback(this)
            }
        })
        // Mode 1 fits the video inside the view, replacing the field's initial 2.
        setVideoScaleMode(1)
        setVideoRatioMode(RatioMode.RATIO_DEFAULT)
    }
}
