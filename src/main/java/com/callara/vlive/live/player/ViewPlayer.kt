/*
 * Declares the contract that player implementations such as SurfaceViewPlayerImpl and
 * TextureViewPlayerImpl fulfil: a display view attached to a parent, playback control, state
 * queries and callback registration. Play and decode types are plain ints, limited by source-only
 * IntDef annotations to the constants in the companion object, and PlayerFactory sets both right
 * after construction. Each listener is a fun interface, so a lambda can be passed, and each has an
 * Empty no-op class for callers that need a non-null listener.
 */
package com.callara.vlive.live.player

import android.view.View
import android.view.ViewGroup
import androidx.annotation.IntDef
import com.callara.vlive.bean.PlayItem

interface ViewPlayer {
    /**
     * 获取播放器显示的View
     */
    val view: View?

    /**
     * 获取当前播放器名称
     */
    val name: String

    /**
     * 获取当前播放的地址
     */
    val playItem: PlayItem?

    /**
     * 附加播放器到Parent上
     */
    fun attachTo(parent: ViewGroup?)

    fun prepare()

    fun start()

    /**
     * Holds one of PLAY_TYPE_ANDROID, PLAY_TYPE_IJK or PLAY_TYPE_EXO, as last passed to
     * setPlayType.
     */
    val playType: Int

    fun setPlayType(type: Int)

    /**
     * Holds one of the DECODE_TYPE_* values, as last passed to setDecodeType.
     */
    val decodeType: Int

    fun setDecodeType(type: Int)

    /**
     * 播放
     */
    fun play(playItem: PlayItem, listener: ((Throwable) -> Unit)? = null)

    /**
     * 设置静音
     */
    fun setMuted(mute: Boolean)

    fun setSpeed(speed: Int)

    /**
     * 停止
     */
    fun stop()

    /**
     * 暂停
     */
    fun pause()

    /**
     * 释放
     */
    fun release()

    /**
     * 是否在播放
     */
    val isPlaying: Boolean

    /**
     * 获取视频播放的宽度
     */
    val videoWidth: Int

    /**
     * 获取视频播放的高度
     */
    val videoHeight: Int

    /**
     * 获取总进度
     */
    val duration: Long

    /**
     * 获取当前播放进度
     */
    val currentPosition: Long

    /**
     * 获取缓冲时间进度
     */
    val bufferPosition: Long

    /**
     * 更新 NetworkUrl
     */
    fun setOnUrlChangedListener(listener: OnUrlChangedListener)

    /**
     * 准备完成监听器
     */
    fun setOnPreparedListener(listener: OnPreparedListener)

    /**
     * 设置错误的监听
     */
    fun setOnErrorListener(listener: OnErrorListener)

    /**
     * 视频播放完成的监听器
     */
    fun setOnCompletedListener(listener: OnCompletedListener)

    /**
     * 视频播放信息回调监听
     *
     * @param listener 监听器
     */
    fun setOnInfoListener(listener: OnInfoListener)

    /**
     * 视频播放进度变化监听
     *
     * @param listener 监听器
     */
    fun setOnPositionChangedListener(listener: OnPositionChangedListener)


    /**
     * 设置跳帧
     */
    fun seekTo(position: Long)

    /**
     * SOURCE retention means these annotations are only checked by lint and other tooling; at
     * runtime any int can still be passed to setPlayType or setDecodeType.
     */
    @Retention(AnnotationRetention.SOURCE)
    @IntDef(PLAY_TYPE_ANDROID, PLAY_TYPE_IJK, PLAY_TYPE_EXO)
    annotation class PlayType

    /**
     * Groups the three DECODE_TYPE_* constants for the same source-only check applied to decode
     * type arguments.
     */
    @IntDef(DECODE_TYPE_SYSTEM, DECODE_TYPE_HARDWARE, DECODE_TYPE_SOFTWARE)
    @Retention(AnnotationRetention.SOURCE)
    annotation class DecodeType

    /**
     * 设置循环播放
     */
    fun setLooping(isLooping: Int)

    fun setAspectRatio(aspectRatio: Int)

    /**
     * 更新 NetworkUrl
     */
    fun interface OnUrlChangedListener {
        // Both player and networkUrl are nullable, so handlers must tolerate either being absent.
        fun onUrlChanged(player: ViewPlayer?, networkUrl: String?)
    }

    /**
     * 视频资源准备完毕回调
     */
    fun interface OnPreparedListener {
        fun onPrepared(player: ViewPlayer?)
    }

    /**
     * 错误回调
     */
    fun interface OnErrorListener {
        /**
         * 错误回调
         *
         * @param player    播放器
         * @param what      错误类型
         * @param extra      错误发生时的extra信息
         */
        fun onError(player: ViewPlayer?, what: Int, extra: Int)
    }

    /**
     * 视频播放完成的监听器
     */
    fun interface OnCompletedListener {
        fun onCompleted(player: ViewPlayer?)
    }

    /**
     * 视频播放信息回调监听
     */
    fun interface OnInfoListener {
        /**
         * 视频播放信息回调监听
         */
        fun onInfo(player: ViewPlayer?, what: Int, extra: Int)
    }

    /**
     * No-op implementation, usable as a placeholder wherever a non-null OnInfoListener is
     * required; the other Empty* classes below fill the same role for their listeners.
     */
    class EmptyOnInfoListener : OnInfoListener {
        override fun onInfo(player: ViewPlayer?, what: Int, extra: Int) {}
    }

    /**
     * 视频播放进度回调监听
     */
    fun interface OnPositionChangedListener {
        fun onPositionChanged(current: Long, total: Long)
    }

    class EmptyOnPositionChangedListener : OnPositionChangedListener {
        override fun onPositionChanged(current: Long, total: Long) {}
    }

    class EmptyOnErrorListener : OnErrorListener {
        override fun onError(player: ViewPlayer?, what: Int, extra: Int) {}
    }

    class EmptyOnPreparedListener : OnPreparedListener {
        override fun onPrepared(player: ViewPlayer?) {}
    }

    class EmptyOnCompletedListener : OnCompletedListener {
        override fun onCompleted(player: ViewPlayer?) {}
    }

    class EmptyOnUrlChangedListener : OnUrlChangedListener {
        override fun onUrlChanged(player: ViewPlayer?, networkUrl: String?) {}
    }

    /**
     * PlayerFactory maps a channel's player value 1, 2 or 3 onto these play types 0, 1 and 2, and
     * maps its decode value onto either 1 or 2 only.
     */
    companion object {
        @PlayType
        const val PLAY_TYPE_ANDROID: Int = 0

        @PlayType
        const val PLAY_TYPE_IJK: Int = 1

        @PlayType
        const val PLAY_TYPE_EXO: Int = 2

        /**
         * 自动解码
         */
        const val DECODE_TYPE_SYSTEM: Int = 0

        /**
         * 硬件解码
         */
        const val DECODE_TYPE_HARDWARE: Int = 1

        /**
         * 软件解码
         */
        const val DECODE_TYPE_SOFTWARE: Int = 2
    }
}
