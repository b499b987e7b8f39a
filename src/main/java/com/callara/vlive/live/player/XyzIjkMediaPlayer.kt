/*
 * Wraps an IjkMediaPlayer behind the AbstractMediaPlayer base and the IXyzMediaPlayer interface,
 * forwarding most calls straight to the inner player. The inner player is built lazily on first
 * use: the native libraries are loaded, options are set, and each IjkMediaPlayer listener is wired
 * to a companion dispatch function. That function re-raises the event through the base class
 * notify methods with this wrapper as the source, so callers see every event as coming from this
 * object. The wrapper also records explicit track selections per track type; selectTrack fills
 * that record and prepareAsync clears it.
 */
package com.callara.vlive.live.player

import android.content.Context
import android.net.Uri
import android.util.SparseIntArray
import android.view.Surface
import android.view.SurfaceHolder
import java.io.FileDescriptor
import java.io.IOException
import tv.danmaku.ijk.media.player.AbstractMediaPlayer
import tv.danmaku.ijk.media.player.IjkMediaPlayer
import tv.danmaku.ijk.media.player.IjkTimedText
import tv.danmaku.ijk.media.player.MediaInfo
import tv.danmaku.ijk.media.player.misc.ITrackInfo

/**
 * mediaCodec becomes the value of the player's "mediacodec" option, while the other mediacodec-*
 * flags below are fixed to 1 whatever is passed.
 */
class XyzIjkMediaPlayer(mediaCodec: Long = 1L) :
    AbstractMediaPlayer(), IXyzMediaPlayer {

    /**
     * Nothing touches the native library until some member first reads ijkMediaPlayer; Kotlin's
     * default lazy is synchronized, so the libraries are loaded and the player is configured once
     * per wrapper even if the first calls come from several threads.
     */
    private val mediaPlayer = lazy {
        IjkMediaPlayer.loadLibrariesOnce(null)
        IjkMediaPlayer.native_profileBegin("libijkplayer.so")
        IjkMediaPlayer.native_setLogLevel(8)

        // Because every option is set inside the initializer, all of them are already in place
        // before any data source or prepareAsync call can reach the player.
        IjkMediaPlayer().apply {
            setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec", mediaCodec
            )
            setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-mpeg4", 1L
            )
            setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-mpeg2", 1L
            )
            setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-avc", 1L
            )
            setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-all-videos", 1L
            )
            setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-hevc", 1L
            ) // 尝试开启hevc编码
            setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "opensles", 0L
            ) // 是否使用 OpenSL ES
            setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "reconnect", 1L
            ) // 在线播放时，如果断开，尝试自动重连
            setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-auto-rotate", 1L
            ) // 视频自动旋转
            setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "mediacodec-handle-resolution-change", 1L
            ) // 视频帧大小变化的处理
            setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "overlay-format", 909203026L
            )
            setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "framedrop", 1L
            ) // 视频追帧, 跳帧
            // With this set to 1, playback starts by itself once preparation finishes, without a
            // separate start() call.
            setOption(
                IjkMediaPlayer.OPT_CATEGORY_PLAYER,
                "start-on-prepared", 1L
            )
            setOption(
                IjkMediaPlayer.OPT_CATEGORY_FORMAT,
                "http-detect-range-support", 0L
            ) // 关闭 HTTP Range 支持检测
            setOption(IjkMediaPlayer.OPT_CATEGORY_CODEC, "skip_loop_filter", 0L) // 环路滤波
            setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "max-fps", 30L)
            // Each listener ignores the inner player argument and passes this wrapper instead, so
            // listeners registered on the wrapper receive the wrapper as the source.
            setOnPreparedListener { dispatchPrepared(this@XyzIjkMediaPlayer) }
            setOnInfoListener { _, what, extra -> dispatchInfo(this@XyzIjkMediaPlayer, what, extra) }
            setOnBufferingUpdateListener { _, percent ->
                dispatchBufferingUpdate(
                    this@XyzIjkMediaPlayer,
                    percent
                )
            }
            setOnErrorListener { _, what, extra -> dispatchError(this@XyzIjkMediaPlayer, what, extra) }
            setOnCompletionListener { dispatchCompletion(this@XyzIjkMediaPlayer) }
            setOnSeekCompleteListener { dispatchSeekComplete(this@XyzIjkMediaPlayer) }
            setOnTimedTextListener { _, text -> dispatchTimedText(this@XyzIjkMediaPlayer, text) }
        }
    }

    /**
     * Every forwarding method goes through this getter, so even a first call to release() or
     * reset() creates and configures the player before acting on it.
     */
    private val ijkMediaPlayer get() = mediaPlayer.value
    /**
     * Keys are track types from ITrackInfo.trackType and values are track indexes into
     * getTrackInfo(); only selectTrack writes entries and only prepareAsync clears them.
     */
    private val trackSelections = SparseIntArray()

    /**
     * Returns -1 for any track type with no recorded selection, for example before the first
     * selectTrack call or after prepareAsync.
     */
    override fun findTrackIndex(trackType: Int) = trackSelections.get(trackType, -1)

    override fun getAudioSessionId(): Int = ijkMediaPlayer.audioSessionId

    override fun getCurrentPosition(): Long = ijkMediaPlayer.currentPosition

    override fun getDataSource(): String = ijkMediaPlayer.dataSource

    override fun getDuration(): Long = ijkMediaPlayer.duration

    override fun getMediaInfo(): MediaInfo = ijkMediaPlayer.mediaInfo

    /**
     * Any Throwable from the native call yields an empty array, so callers such as selectTrack see
     * no tracks instead of an exception.
     */
    override fun getTrackInfo(): Array<out ITrackInfo> =
        try {
            ijkMediaPlayer.trackInfo
        } catch (e: Throwable) {
            arrayOf()
        }

    override fun getVideoHeight(): Int = ijkMediaPlayer.videoHeight

    override fun getVideoSarDen(): Int = ijkMediaPlayer.videoSarDen

    override fun getVideoSarNum(): Int = ijkMediaPlayer.videoSarNum

    override fun getVideoWidth(): Int = ijkMediaPlayer.videoWidth

    override fun isLooping(): Boolean = ijkMediaPlayer.isLooping

    override fun isPlayable(): Boolean = ijkMediaPlayer.isPlayable

    override fun isPlaying(): Boolean = ijkMediaPlayer.isPlaying

    override fun pause() = ijkMediaPlayer.pause()

    /**
     * The record is cleared after preparation is started, because indexes chosen for the previous
     * source do not apply to the new stream's tracks.
     */
    override fun prepareAsync() {
        ijkMediaPlayer.prepareAsync()
        trackSelections.clear()
    }

    override fun release() = ijkMediaPlayer.release()

    override fun reset() = ijkMediaPlayer.reset()

    override fun seekTo(time: Long) = ijkMediaPlayer.seekTo(time)

    /**
     * An index outside the track list returns silently: with 3 tracks, track 5 makes getOrNull
     * return null. Selecting the index already recorded for its type is skipped without a native
     * call.
     */
    override fun selectTrack(track: Int) {
        val current = trackInfo.getOrNull(track) ?: return
        if (trackSelections.get(current.trackType, -1) == track) return
        // The choice is stored only after the native call succeeds, so findTrackIndex() never
        // reports a track that is not playing.
        try {
            ijkMediaPlayer.selectTrack(track)
            trackSelections.put(current.trackType, track)
        } catch (e: Exception) {
            // ignore
        }
    }

    override fun setAudioStreamType(type: Int) = ijkMediaPlayer.setAudioStreamType(type)

    /**
     * The setDataSource overloads forward unchanged, and any IOException from the inner player
     * reaches the caller.
     */
    @Throws(IOException::class)
    override fun setDataSource(context: Context?, uri: Uri?) =
        ijkMediaPlayer.setDataSource(context, uri)

    override fun setDisplay(sh: SurfaceHolder?) = ijkMediaPlayer.setDisplay(sh)

    override fun setKeepInBackground(keepInBackground: Boolean) =
        ijkMediaPlayer.setKeepInBackground(keepInBackground)

    override fun setLogEnabled(enable: Boolean) = ijkMediaPlayer.setLogEnabled(enable)

    override fun setLooping(looping: Boolean) = ijkMediaPlayer.setLooping(looping)

    override fun setScreenOnWhilePlaying(screenOn: Boolean) =
        ijkMediaPlayer.setScreenOnWhilePlaying(screenOn)

    override fun setSurface(surface: Surface?) = ijkMediaPlayer.setSurface(surface)

    override fun setVolume(leftVolume: Float, rightVolume: Float) =
        ijkMediaPlayer.setVolume(leftVolume, rightVolume)

    override fun setWakeMode(context: Context?, mode: Int) = ijkMediaPlayer.setWakeMode(context, mode)

    /**
     * Calls that go only through the inner player, such as start, pause or stop, leave the track
     * selection record untouched.
     */
    override fun start() = ijkMediaPlayer.start()

    override fun stop() = ijkMediaPlayer.stop()

    @Throws(IOException::class)
    override fun setDataSource(context: Context?, uri: Uri?, headers: Map<String, String>?) =
        ijkMediaPlayer.setDataSource(context, uri, headers)

    @Throws(IOException::class)
    override fun setDataSource(fd: FileDescriptor?) = ijkMediaPlayer.setDataSource(fd)

    @Throws(IOException::class)
    override fun setDataSource(path: String?) = ijkMediaPlayer.setDataSource(path)

    companion object {
        @JvmStatic
        fun dispatchPrepared(mp: XyzIjkMediaPlayer) = mp.notifyOnPrepared()

        @JvmStatic
        fun dispatchInfo(mp: XyzIjkMediaPlayer, what: Int, extra: Int) =
            mp.notifyOnInfo(what, extra)

        @JvmStatic
        fun dispatchBufferingUpdate(mp: XyzIjkMediaPlayer, percent: Int) =
            mp.notifyOnBufferingUpdate(percent)

        @JvmStatic
        fun dispatchError(mp: XyzIjkMediaPlayer, what: Int, extra: Int) =
            mp.notifyOnError(what, extra)

        @JvmStatic
        fun dispatchCompletion(mp: XyzIjkMediaPlayer) = mp.notifyOnCompletion()

        @JvmStatic
        fun dispatchSeekComplete(mp: XyzIjkMediaPlayer) = mp.notifyOnSeekComplete()

        // Subtitle text from the inner player is passed on as the same IjkTimedText object, with
        // the wrapper as the source.
        @JvmStatic
        fun dispatchTimedText(mp: XyzIjkMediaPlayer, text: IjkTimedText) =
            mp.notifyOnTimedText(text)
    }
}
