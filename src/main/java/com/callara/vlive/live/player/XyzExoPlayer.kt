/*
 * Adapts the library Player, an ExoPlayer instance, to ijk's AbstractMediaPlayer so it can be
 * driven through the same IXyzMediaPlayer API as the Android-backed player. Most control and query
 * calls go straight to player. The init block routes player's prepared, completion, size, error
 * and info events into the base class notify methods that feed ijk listeners. Tracks are exposed
 * by wrapping each library TrackInfo in InnerTrackInfo, and selectTrack unwraps the entry again
 * before handing it to player.
 */
package com.callara.vlive.live.player

import android.content.Context
import android.net.Uri
import android.view.Surface
import android.view.SurfaceHolder
import com.xyz.library.player.exo.ExoPlayer
import com.xyz.module.play.core.Player
import com.xyz.module.play.core.TrackInfo
import java.io.FileDescriptor
import tv.danmaku.ijk.media.player.AbstractMediaPlayer
import tv.danmaku.ijk.media.player.MediaInfo
import tv.danmaku.ijk.media.player.misc.IMediaDataSource
import tv.danmaku.ijk.media.player.misc.IMediaFormat
import tv.danmaku.ijk.media.player.misc.ITrackInfo

class XyzExoPlayer(context: Context) : AbstractMediaPlayer(), IXyzMediaPlayer {

    /**
     * Created from the constructor's context and owned by this adapter; release and reset are
     * forwarded to it.
     */
    private val player: Player = ExoPlayer(context)

    /**
     * Set only by the Uri overloads of setDataSource; the path and file-descriptor overloads leave
     * it as it was.
     */
    private var dataUri: Uri? = null

    /**
     * Keeps the original TrackInfo reachable through getTrackInfo2, so selectTrack can pass it
     * back to player unchanged.
     */
    private class InnerTrackInfo(private val trackInfo: TrackInfo) : ITrackInfo {

        fun getTrackInfo2(): TrackInfo = trackInfo

        override fun getFormat(): IMediaFormat {
            return object : IMediaFormat {
                override fun getInteger(name: String?): Int {
                    // A null format yields 0 rather than null, because the ijk interface returns a
                    // plain Int.
                    return trackInfo.format?.getInteger(name) ?: 0
                }

                override fun getString(name: String?): String? {
                    val format = trackInfo.format
                    // Returns null when either the format or the requested key is missing.
                    return if (format != null && name != null) format.getString(name) else null
                }
            }
        }

        override fun getInfoInline(): String {
            return trackInfo.infoInline ?: ""
        }

        override fun getLanguage(): String {
            // Falls back to "und", the ISO 639 code for an undetermined language, when the track
            // reports none.
            return trackInfo.language ?: "und"
        }

        override fun getTrackType(): Int {
            return mapTrackType(trackInfo.trackType)
        }

        /**
         * Translates the library's numeric track type into ijk's constants; for example, 2 becomes
         * MEDIA_TRACK_TYPE_AUDIO, and any value outside 1..5 becomes MEDIA_TRACK_TYPE_UNKNOWN.
         */
        fun mapTrackType(trackType: Int): Int {
            when (trackType) {
                1 -> {
                    return ITrackInfo.MEDIA_TRACK_TYPE_VIDEO
                }

                2 -> {
                    return ITrackInfo.MEDIA_TRACK_TYPE_AUDIO
                }

                3 -> {
                    return ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT
                }

                4 -> {
                    return ITrackInfo.MEDIA_TRACK_TYPE_SUBTITLE
                }

                5 -> {
                    return ITrackInfo.MEDIA_TRACK_TYPE_METADATA
                }

                else -> {
                    return ITrackInfo.MEDIA_TRACK_TYPE_UNKNOWN
                }
            }
        }
    }

    /**
     * Registered once at construction, before any data source can be set. The buffering,
     * seek-complete and timed-text listeners are empty objects, so those events are not forwarded
     * to ijk listeners.
     */
    init {
        player.setOnPreparedListener(object : Player.OnPreparedListener {
            override fun onPrepared(player: Player) {
                this@XyzExoPlayer.notifyOnPrepared()
            }
        })
        player.setOnCompletionListener(object : Player.OnCompletionListener {
            override fun onCompletion(player: Player) {
                this@XyzExoPlayer.notifyOnCompletion()
            }
        })
        player.setOnBufferingUpdateListener(object : Player.OnBufferingUpdateListener {})
        player.setOnSeekCompleteListener(object : Player.OnSeekCompleteListener {})
        player.setOnVideoSizeChangedListener(object : Player.OnVideoSizeChangedListener {
            override fun onVideoSizeChanged(player: Player, width: Int, height: Int) {
                // Only width and height come from player; both sample aspect ratio arguments are
                // passed as -1.
                this@XyzExoPlayer.notifyOnVideoSizeChanged(width, height, -1, -1)
            }
        })
        player.setOnErrorListener(object : Player.OnErrorListener {
            override fun onError(player: Player, what: Int, extra: Int): Boolean {
                // Forwarded through notifyOnError, and true is returned to player whatever the ijk
                // listeners do.
                this@XyzExoPlayer.notifyOnError(what, extra)
                return true
            }
        })
        player.setOnInfoListener(object : Player.OnInfoListener {
            override fun onInfo(player: Player, what: Int, extra: Int): Boolean {
                this@XyzExoPlayer.notifyOnInfo(what, extra)
                return true
            }
        })
        player.setOnTimedTextListener(object : Player.OnTimedTextListener {})
    }

    override fun getAudioSessionId(): Int {
        return player.audioSessionId
    }

    override fun getCurrentPosition(): Long {
        return player.currentPosition
    }

    override fun getDataSource(): String {
        // Returns an empty string when no Uri source has been set.
        return dataUri?.toString() ?: ""
    }

    override fun getDuration(): Long {
        return player.duration
    }

    /**
     * No sample aspect ratio is exposed, so both numerator and denominator read 0.
     */
    override fun getVideoSarDen(): Int {
        return 0
    }

    override fun getVideoSarNum(): Int {
        return 0
    }

    override fun getVideoHeight(): Int {
        return player.videoHeight
    }

    override fun getVideoWidth(): Int {
        return player.videoWidth
    }

    override fun isLooping(): Boolean {
        return player.isLooping
    }

    override fun isPlayable(): Boolean {
        return true
    }

    override fun isPlaying(): Boolean {
        return player.isPlaying
    }

    override fun pause() {
        player.pause()
    }

    override fun prepareAsync() {
        player.prepareAsync()
    }

    override fun release() {
        player.release()
    }

    override fun reset() {
        player.reset()
    }

    override fun seekTo(msec: Long) {
        player.seekTo(msec)
    }

    override fun setAudioStreamType(streamtype: Int) {
        player.setAudioStreamType(streamtype)
    }

    override fun setDataSource(source: IMediaDataSource?) {
    }

    override fun setDataSource(context: Context?, uri: Uri?) {
        // The !! assertions throw NullPointerException on a null context or uri before dataUri is
        // assigned, so a failed call keeps the previous value.
        player.setDataSource(context!!, uri!!)
        dataUri = uri
    }

    override fun setDataSource(context: Context?, uri: Uri?, headers: MutableMap<String, String>?) {
        // headers must be non-null as well; a null map throws here, before player receives
        // anything.
        player.setDataSource(context!!, uri!!, headers!!)
        dataUri = uri
    }

    override fun setDataSource(fd: FileDescriptor?) {
        player.setDataSource(fd!!)
    }

    override fun setDataSource(path: String?) {
        player.setDataSource(path!!)
    }

    override fun setDisplay(sh: SurfaceHolder?) {
        player.setDisplay(sh)
    }

    override fun setKeepInBackground(keepInBackground: Boolean) {
    }

    override fun setLogEnabled(enable: Boolean) {
    }

    override fun setLooping(looping: Boolean) {
        player.setLooping(looping)
    }

    override fun setScreenOnWhilePlaying(screenOn: Boolean) {
        player.setScreenOnWhilePlaying(screenOn)
    }

    override fun setSurface(surface: Surface?) {
        player.setSurface(surface)
    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        player.setVolume(leftVolume, rightVolume)
    }

    override fun setWakeMode(context: Context?, mode: Int) {
        // A null context throws NullPointerException instead of being passed on.
        player.setWakeMode(context!!, mode)
    }

    override fun start() {
        player.start()
    }

    override fun stop() {
        player.stop()
    }

    override fun selectTrack(trackIndex: Int) {
        // Only InnerTrackInfo entries from getTrackInfo can be selected. trackIndex must follow
        // the order of player.trackInfo, and an out-of-range index is ignored.
        trackInfo.getOrNull(trackIndex)?.run {
            (this as? InnerTrackInfo)?.apply {
                player.addTrackInfo(getTrackInfo2())
            }
        }
    }

    override fun getTrackInfo(): Array<ITrackInfo> {
        // Fresh wrappers are built on every call, in player.trackInfo order; selectTrack indexes
        // into this list, so an index stays meaningful only while the library's track list is
        // unchanged.
        return player.trackInfo.map<TrackInfo, ITrackInfo> {
            InnerTrackInfo(it)
        }.toTypedArray()
    }

    override fun getMediaInfo(): MediaInfo {
        // A new MediaInfo is built on each call, and nothing from player is copied into it.
        return MediaInfo()
    }

}
