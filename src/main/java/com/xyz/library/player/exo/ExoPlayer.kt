/*
 * Adapts a SimpleExoPlayer to the MediaPlayer-style AbstractPlayerImpl contract. setDataSource
 * picks a media source factory by inferred content type and stores the built source. onPrepare
 * then rebuilds the underlying player on the main thread, attaching the stored display or surface,
 * the looping mode and that source before calling prepare. An analytics listener turns ExoPlayer
 * callbacks into prepared, completion, buffering, info, size and error listener calls, using the
 * preparePending and buffering flags that preparePlayer resets. Position and playing queries and
 * the transport controls go through main-thread helpers, and track infos are read from and written
 * back to the shared DefaultTrackSelector.
 */
package com.xyz.library.player.exo

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultLoadControl
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.LoadControl
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player.REPEAT_MODE_OFF
import com.google.android.exoplayer2.Player.REPEAT_MODE_ONE
import com.google.android.exoplayer2.Player.STATE_BUFFERING
import com.google.android.exoplayer2.Player.STATE_ENDED
import com.google.android.exoplayer2.Player.STATE_IDLE
import com.google.android.exoplayer2.Player.STATE_READY
import com.google.android.exoplayer2.RendererCapabilities
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.analytics.AnalyticsListener
import com.google.android.exoplayer2.analytics.AnalyticsListener.EventTime
import com.google.android.exoplayer2.metadata.Metadata
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.MediaSourceFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.dash.DashMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.xyz.library.player.exo.ExoKtExt.getCurrentMappedTrackInfo
import com.xyz.library.player.exo.ExoKtExt.getDefaultTrackSelector
import com.xyz.library.player.exo.ExoKtExt.getRendererIndex
import com.xyz.library.player.exo.ExoKtExt.rendererIndices
import com.xyz.library.player.exo.ExoKtExt.getRendererTrackGroups
import com.xyz.library.player.exo.ExoKtExt.toFormatList
import com.xyz.library.player.exo.ExoKtExt.toTrackGroupList
import com.xyz.module.play.core.AbstractPlayerImpl
import com.xyz.module.play.core.Player.*
import com.xyz.module.play.core.TrackInfo
import com.xyz.module.play.core.callOnMainThread
import com.xyz.module.play.core.runOnMainThread
import java.io.FileDescriptor

/**
 * Holds at most one SimpleExoPlayer at a time. The track selector, load control, HTTP factory and
 * factory cache below outlive it and are handed to every rebuilt player.
 */
class ExoPlayer(private val context: Context) : AbstractPlayerImpl() {

    /**
     * Null before the first prepare and after release; every accessor treats null as no player and
     * returns a default or does nothing.
     */
    private var player: SimpleExoPlayer? = null
    /**
     * Set only by setDataSource and read by preparePlayer through a non-null assertion, so a data
     * source must be set before prepare.
     */
    private var mediaSource: MediaSource? = null

    override var videoWidth: Int = 0
        private set
    override var videoHeight: Int = 0
        private set
    /**
     * Both are kept so the next rebuilt player attaches them again; when both are set,
     * preparePlayer uses display and ignores surface.
     */
    private var display: SurfaceHolder? = null
    private var surface: Surface? = null
    private var onPreparedListener: OnPreparedListener? = null
    private var onCompletionListener: OnCompletionListener? = null
    private var onBufferingUpdateListener: OnBufferingUpdateListener? = null
    private var onSeekCompleteListener: OnSeekCompleteListener? = null
    private var onVideoSizeChangedListener: OnVideoSizeChangedListener? = null
    private var onErrorListener: OnErrorListener? = null
    private var onInfoListener: OnInfoListener? = null
    private var onTimedTextListener: OnTimedTextListener? = null

    /**
     * True from preparePlayer until the first STATE_READY; while it is true, STATE_BUFFERING sends
     * no buffering-start event.
     */
    private var preparePending: Boolean = false
    /**
     * True between a reported BUFFERING_START and its BUFFERING_END, so each start is paired with
     * exactly one end.
     */
    private var buffering: Boolean = false
    /**
     * Remembered so a rebuilt player gets the same repeat mode.
     */
    private var looping: Boolean = false

    /**
     * The user agent comes from the http.agent system property, or the fixed fallback name when
     * that property is null. The final true allows cross-protocol redirects. Its default request
     * properties are replaced on each setDataSource.
     */
    private val httpDataSourceFactory: HttpDataSource.Factory = DefaultHttpDataSourceFactory(
        Util.getUserAgent(context, System.getProperty("http.agent")
            ?: "XyzExoPlayer"), null,
        DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
        DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true)
    private val trackSelector = DefaultTrackSelector(context)
    /**
     * Media source factories keyed by C.TYPE_* content type, filled lazily by setDataSource; all
     * of them share httpDataSourceFactory, so later header changes reach cached factories too.
     */
    private val mMediaSourceFactory: MutableMap<Int, MediaSourceFactory> = mutableMapOf()
    /**
     * Equal min and max make the player aim to hold 100 s of media. Playback starts once 5 s is
     * buffered, and after a stall once 10 s is buffered.
     */
    private val loadControl: LoadControl = DefaultLoadControl.Builder().apply {
        setBufferDurationsMs(
            /* minBufferMs = */ 100_000,
            /* maxBufferMs = */ 100_000,
            /* bufferForPlaybackMs = */ 5_000,
            /* bufferForPlaybackAfterRebufferMs = */ 10_000
        )
    }.build()

    private val eventLogger = EventLogger(trackSelector)
    private val mAnalyticsListener = object: AnalyticsListener {
        override fun onRenderedFirstFrame(
            eventTime: EventTime,
            output: Any,
            renderTimeMs: Long
        ) {
            // The extra is the buffered percentage, or 0 when the player field is already null.
            onInfoListener?.onInfo(this@ExoPlayer, MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, player?.bufferedPercentage ?: 0)
        }

        override fun onPlayerError(eventTime: EventTime, error: ExoPlaybackException) {

            // Maps the ExoPlayer error type to a MediaPlayer error code and passes the raw type as
            // the extra. For example, TYPE_RENDERER reports MEDIA_ERROR_UNSUPPORTED with
            // TYPE_RENDERER as the extra.
            val intError = when (error.type) {
                ExoPlaybackException.TYPE_SOURCE -> MediaPlayer.MEDIA_ERROR_IO
                ExoPlaybackException.TYPE_UNEXPECTED -> MediaPlayer.MEDIA_ERROR_IO
                ExoPlaybackException.TYPE_RENDERER -> MediaPlayer.MEDIA_ERROR_UNSUPPORTED
                ExoPlaybackException.TYPE_REMOTE -> MediaPlayer.MEDIA_ERROR_MALFORMED
                else -> MediaPlayer.MEDIA_ERROR_UNKNOWN
            }
            onErrorListener?.onError(this@ExoPlayer, intError, error.type)
        }

        override fun onVideoSizeChanged(
            eventTime: EventTime,
            width: Int,
            height: Int,
            unappliedRotationDegrees: Int,
            pixelWidthHeightRatio: Float
        ) {
            // Kept so videoWidth and videoHeight return the last reported size; release sets
            // both back to 0.
            videoWidth = width
            videoHeight = height
            onVideoSizeChangedListener?.onVideoSizeChanged(this@ExoPlayer, videoWidth, videoHeight)
            // Only positive rotations are reported; a rotation of 0 sends nothing.
            if (unappliedRotationDegrees > 0) {
                // video rotation info
                onInfoListener?.onInfo(this@ExoPlayer, 10001, unappliedRotationDegrees)
            }
        }

        override fun onMetadata(eventTime: EventTime, metadata: Metadata) {
            onInfoListener?.onInfo(this@ExoPlayer, MediaPlayer.MEDIA_INFO_METADATA_UPDATE, metadata.describeContents())
        }

        override fun onPlaybackStateChanged(eventTime: EventTime, playbackState: Int) {
            when (playbackState) {
                STATE_IDLE -> {
                    Log.d("EXO", "Exo state >>> STATE_IDLE")
                }
                STATE_BUFFERING -> {
                    Log.d("EXO", "Exo state >>> STATE_BUFFERING")
                    // This is skipped during the prepare phase and while a start is still
                    // outstanding, so repeated BUFFERING states send a single start.
                    if (!preparePending && !buffering) {
                        onInfoListener?.onInfo(this@ExoPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_START, player?.bufferedPercentage ?: 0)
                        buffering = true
                    }
                }
                STATE_READY -> {
                    Log.d("EXO", "Exo state >>> STATE_READY")
                    // The first READY after prepare is reported as prepared rather than buffering
                    // end. For example, prepare, BUFFERING (suppressed), READY gives onPrepared; a
                    // later BUFFERING, READY gives BUFFERING_START then BUFFERING_END.
                    if (preparePending) {
                        onPreparedListener?.onPrepared(this@ExoPlayer)
                        preparePending = false
                    } else if (buffering) {
                        onInfoListener?.onInfo(this@ExoPlayer, MediaPlayer.MEDIA_INFO_BUFFERING_END, player?.bufferedPercentage ?: 0)
                        buffering = false
                    }
                }
                STATE_ENDED -> {
                    Log.d("EXO", "Exo state >>> STATE_ENDED")
                    onCompletionListener?.onCompletion(this@ExoPlayer)
                }
            }
        }
    }

    /**
     * Always discards the previous player and builds a new one, so every prepare starts from a
     * fresh instance. Stored settings (looping, display or surface, mediaSource) are applied again
     * to it.
     */
    private fun preparePlayer() {
        releaseExoPlayer()
        player = SimpleExoPlayer.Builder(context).apply {
            setTrackSelector(trackSelector)
            setLoadControl(loadControl)
        }.build().apply {
            addAnalyticsListener(eventLogger)
            addAnalyticsListener(mAnalyticsListener)
            repeatMode = if (this@ExoPlayer.looping) REPEAT_MODE_ONE else REPEAT_MODE_OFF
            // The surface is used only when no display holder is stored.
            display?.run {
                setVideoSurfaceHolder(this)
            } ?: run {
                surface?.run {
                    setVideoSurface(this)
                }
            }
        }
        if (null != player) {
            player?.setMediaSource(mediaSource!!)
        }
        // Both flags are reset for every rebuilt player before prepare() runs, so the new player's
        // state callbacks start from the preparing state.
        preparePending = true
        buffering = false
        player?.prepare()
    }

    /**
     * The field is cleared at once, so calls made right after see no player. Removing the
     * listeners and releasing the old instance are handed to runOnMainThread. The listeners are
     * removed before release so the old player stops calling back into this object.
     */
    private fun releaseExoPlayer() {
        val oldPlayer = player
        player = null
        runOnMainThread {
            oldPlayer?.removeAnalyticsListener(eventLogger)
            oldPlayer?.removeAnalyticsListener(mAnalyticsListener)
            oldPlayer?.release()
        }
    }

    private fun setMediaSource(source: MediaSource, uri: Uri) {
        uri.toString()
        // Only stores the source; nothing is loaded until onPrepare builds a player.
        mediaSource = source
    }

    /**
     * For each renderer that is not a text renderer, collects the formats that the mapped track
     * info marks FORMAT_HANDLED and wraps each with its renderer type. For example, a renderer
     * with one group of three formats, two of them handled, yields two infos. Returns an empty
     * array when there is no player or no mapped info.
     */
    override fun buildTrackInfos(): Array<TrackInfo> {
        return player?.let { p ->
            p.getCurrentMappedTrackInfo()?.let { mappedTracks ->
                mappedTracks.rendererIndices
                    .map { rendererIndex -> p.getRendererType(rendererIndex) }
                    .filter { rendererType -> rendererType != C.TRACK_TYPE_TEXT }
                    .map { p.getRendererIndex(it) to it }
                    .mapNotNull { (rendererIndex, rendererType) ->
                        p.getRendererTrackGroups(rendererType)
                            ?.toTrackGroupList()
                            ?.let { trackGroups ->
                                val formats = mutableListOf<Format>()
                                // Groups are walked by index because getTrackSupport takes the
                                // renderer, group and format positions.
                                trackGroups.forEachIndexed { groupIndex, _ ->
                                    trackGroups[groupIndex]
                                        .toFormatList()
                                        .forEachIndexed { formatIndex, format ->
                                            if (mappedTracks.getTrackSupport(rendererIndex,
                                                    groupIndex,
                                                    formatIndex) == RendererCapabilities.FORMAT_HANDLED) {
                                                formats += format
                                            }
                                        }
                                }
                                formats.map { format -> ExoPlayerTrackInfo(rendererType, format) }
                            }
                    }
                    .flatMap { it }
                    .toTypedArray()
            } ?: emptyArray()
        } ?: emptyArray()
    }

    /**
     * preparePlayer builds and configures the player, so it is run through runOnMainThread.
     */
    override fun onPrepare() {
        runOnMainThread {
            preparePlayer()
        }
    }

    /**
     * Ignores any TrackInfo that is not an ExoPlayerTrackInfo. Otherwise it locates the track by
     * format id among its renderer's groups and sets a selection override for that renderer.
     * Nothing changes when there is no player, no default track selector, no groups or no matching
     * id.
     */
    override fun onTrackInfoAdded(trackInfo: TrackInfo) {
        player?.let { p ->
            val exoTrackInfo = trackInfo as? ExoPlayerTrackInfo
            if (exoTrackInfo != null) {
                p.getDefaultTrackSelector()?.let { trackSelector ->
                    val trackFormat = exoTrackInfo.getExoFormat()
                    val rendererIndex = p.getRendererIndex(exoTrackInfo.rendererType)
                    p.getRendererTrackGroups(exoTrackInfo.rendererType)?.let { rendererTracks ->
                        val trackGroups = rendererTracks.toTrackGroupList()
                        var groupIndex = -1
                        var formatIndex = -1
                        // Picks the first group holding a format whose id equals that of the
                        // requested track; formatIndex records the position within that group.
                        groupIndex = trackGroups.indexOfFirst { trackGroup ->
                            val format = trackGroup.toFormatList().indexOfFirst { format ->
                                format.id == trackFormat.id
                            }
                            if (format != -1) {
                                groupIndex = trackGroups.indexOf(trackGroup)
                                formatIndex = format
                                true
                            } else false
                        }
                        // The override is built on the current parameters, so other selector
                        // settings are kept.
                        if (groupIndex != -1 && formatIndex != -1) {
                            trackSelector.buildUponParameters().apply {
                                setSelectionOverride(
                                    rendererIndex,
                                    rendererTracks,
                                    DefaultTrackSelector.SelectionOverride(groupIndex, formatIndex)
                                )
                            }.build().run {
                                trackSelector.setParameters(this)
                            }
                        }
                    }
                }
            }
        }
    }

    override val audioSessionId: Int
        get() {
            // 0 is returned when there is no player or it has no audio component.
            player?.let { p -> p.audioComponent?.let { return p.audioSessionId } }
            return 0
        }

    /**
     * Read through callOnMainThread; 0 when there is no player.
     */
    override val currentPosition: Long
        get() = player?.let { p ->
            val pos = p.callOnMainThread {
                p.currentPosition
            }
            pos
        } ?: run {
            0L
        }

    /**
     * The player's value is passed through unchanged, so an unknown duration comes back as
     * ExoPlayer's C.TIME_UNSET.
     */
    override val duration: Long
        get() = player?.let { p ->
            val duration = p.callOnMainThread {
                p.duration
            }
            duration
        } ?: run {
            0L
        }

    /**
     * Reads the live player, so it is false with no player even after setLooping(true).
     */
    override val isLooping: Boolean
        get() = player?.repeatMode == REPEAT_MODE_ONE

    override val isPlaying: Boolean
        get() = player?.let { p ->
            val playing = p.callOnMainThread {
                p.isPlaying
            }
            playing
        } ?: run {
            false
        }

    override fun pause() {
        player?.run { runOnMainThread { pause() } }
    }

    /**
     * Clears surface and the size but keeps display, looping and mediaSource, so a later prepare
     * can rebuild a player from the same source.
     */
    override fun release() {
        releaseExoPlayer()

        surface = null
        videoWidth = 0
        videoHeight = 0
    }

    override fun reset() {
        release()
    }

    /**
     * NEXT_SYNC is set on every seek, so the position snaps to the next sync frame at or after the
     * requested one rather than the exact frame.
     */
    override fun seekTo(position: Long) {
        player?.run {
            runOnMainThread {
                setSeekParameters(SeekParameters.NEXT_SYNC)
                seekTo(position)
            }
        }
    }

    override fun setAudioStreamType(streamType: Int) {
        // no implementation exists for exoplayer
    }

    override fun setDataSource(context: Context, uri: Uri) {
        setDataSource(context, uri, emptyMap())
    }

    /**
     * The headers replace all earlier request properties, so the two-argument overload, which
     * passes an empty map, clears headers from a previous call. The type comes from the URI, for
     * example .m3u8 gives HLS, .mpd gives DASH and anything else is progressive.
     */
    override fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>) {
        httpDataSourceFactory.defaultRequestProperties.clearAndSet(headers)
        val type = Util.inferContentType(uri)
        val mediaSourceFactory = mMediaSourceFactory[type] ?: when (type) {
            C.TYPE_HLS -> HlsMediaSource.Factory(httpDataSourceFactory)
            C.TYPE_DASH -> DashMediaSource.Factory(httpDataSourceFactory)
            else -> ProgressiveMediaSource.Factory(httpDataSourceFactory)
        }.apply {
            mMediaSourceFactory[type] = this
        }
        val mediaSource = mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri))
        setMediaSource(mediaSource, uri)
    }

    override fun setDataSource(fileDescriptor: FileDescriptor) {
        // not implemented
    }

    override fun setDataSource(url: String) {
        // Uses the context passed to the constructor.
        setDataSource(context, Uri.parse(url))
    }

    /**
     * The holder is stored so the next preparePlayer attaches it again; a live player gets
     * clearVideoSurface()
     * before the new holder is attached.
     */
    override fun setDisplay(display: SurfaceHolder?) {
        this.display = display
        player?.run {
            clearVideoSurface()
            setVideoSurfaceHolder(display)
        }
    }

    override fun setLooping(looping: Boolean) {
        // Stored for rebuilt players and applied at once when a player is live.
        this.looping = looping
        player?.setRepeatMode(if (looping) REPEAT_MODE_ONE else REPEAT_MODE_OFF)
    }

    override fun setOnBufferingUpdateListener(listener: OnBufferingUpdateListener?) {
        onBufferingUpdateListener = listener
    }

    override fun setOnCompletionListener(listener: OnCompletionListener?) {
        onCompletionListener = listener
    }

    override fun setOnErrorListener(listener: OnErrorListener?) {
        onErrorListener = listener
    }

    override fun setOnInfoListener(listener: OnInfoListener?) {
        onInfoListener = listener
    }

    override fun setOnPreparedListener(listener: OnPreparedListener?) {
        onPreparedListener = listener
    }

    override fun setOnSeekCompleteListener(listener: OnSeekCompleteListener?) {
        onSeekCompleteListener = listener
    }

    override fun setOnTimedTextListener(listener: OnTimedTextListener?) {
        onTimedTextListener = listener
    }

    override fun setOnVideoSizeChangedListener(listener: OnVideoSizeChangedListener?) {
        onVideoSizeChangedListener = listener
    }

    override fun setScreenOnWhilePlaying(screenOn: Boolean) {
        //unimplemented
    }

    override fun setSurface(surface: Surface?) {
        // Stored for the next rebuilt player, which uses it only when no display holder is stored.
        this.surface = surface

        player?.run {
            clearVideoSurface()
            setVideoSurface(surface)
        }
    }

    override fun setVolume(leftVolume: Float, rightVolume: Float) {
        // The player takes a single volume, so the louder channel wins; for example (0.2, 0.8)
        // gives 0.8. Nothing is applied while the player has no audio component.
        player?.audioComponent?.let { player?.volume = Math.max(leftVolume, rightVolume) }
    }

    override fun setWakeMode(context: Context?, mode: Int) {}

    override fun start() {
        // Does nothing until prepare has built a player, so it must follow prepare.
        player?.run { runOnMainThread { play() } }
    }

    override fun stop() {
        player?.run { runOnMainThread { stop() } }
    }
}
