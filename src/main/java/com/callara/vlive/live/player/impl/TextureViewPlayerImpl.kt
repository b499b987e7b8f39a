/*
 * Plays a PlayItem's primary URL onto an XyzTextureView. attachTo installs the texture listener
 * and adds the view. Each available texture is wrapped in a new Surface and passed to the current
 * player, and textures are kept alive after destruction so startPlayer can wrap the last one
 * again. startPlayer replaces any earlier player with a new one set to the current stream volume,
 * binds a fresh Surface and prepares asynchronously, after which onPrepared sizes the view, seeks
 * and starts. frameCount counts rendered frames since the last startPlayer and is exposed as
 * bufferPosition.
 */
package com.callara.vlive.live.player.impl

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.callara.vlive.bean.PlayItem
import com.callara.vlive.live.player.IXyzMediaPlayer
import com.callara.vlive.view.XyzTextureView
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.utils.L
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IMediaPlayer.OnBufferingUpdateListener
import tv.danmaku.ijk.media.player.IMediaPlayer.OnCompletionListener
import tv.danmaku.ijk.media.player.IMediaPlayer.OnErrorListener
import tv.danmaku.ijk.media.player.IMediaPlayer.OnInfoListener
import tv.danmaku.ijk.media.player.IMediaPlayer.OnPreparedListener

class TextureViewPlayerImpl(context: Context) :
    BasePlayerImpl(context), OnPreparedListener, OnErrorListener,
    OnInfoListener, OnCompletionListener, OnBufferingUpdateListener {
    private var mediaPlayer: IMediaPlayer? = null
    private val textureView = XyzTextureView(context)
    /**
     * surface always wraps surfaceTexture. The pair is replaced together, and this class releases
     * both.
     */
    private var surface: Surface? = null
    private var parentView: ViewGroup? = null
    /**
     * The handler is used only so releasePlayer can clear anything pending on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * frameCount grows by one on each onSurfaceTextureUpdated and is reset at the end of
     * startPlayer.
     */
    private var frameCount: Long = 0
    private var surfaceTexture: SurfaceTexture? = null

    init {
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        layoutParams.gravity = Gravity.CENTER
        textureView.layoutParams = layoutParams
    }

    override val view: View? get() {
        return textureView
    }

    override fun attachTo(parent: ViewGroup?) {
        parentView = parent
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                // The old pair is released only after the player has its new surface, so the
                // player never holds a released one. The old texture is freed only when it is a
                // different object, because the view may deliver the same retained texture again.
                val oldTexture = this@TextureViewPlayerImpl.surfaceTexture
                val oldSurface = this@TextureViewPlayerImpl.surface
                this@TextureViewPlayerImpl.surfaceTexture = surfaceTexture
                this@TextureViewPlayerImpl.surface = Surface(surfaceTexture)
                mediaPlayer?.setSurface(this@TextureViewPlayerImpl.surface)
                oldSurface?.release()
                if (oldTexture != null && oldTexture !== surfaceTexture) {
                    oldTexture.release()
                }
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {

                // Returning false leaves the SurfaceTexture alive for reuse by later startPlayer
                // calls. releasePlayer, or a newer texture becoming available, releases it.
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                frameCount++
            }
        }
        // The !! makes a null parent throw here, after the listener is already installed. Index 0
        // keeps the video below existing siblings.
        parentView!!.addView(textureView, 0)
    }

    override val decodeType: Int get() {
        return textureView.ratioMode
    }

    override fun setSpeed(speed: Int) {
        textureView.setVideoRatioMode(speed)
    }

    override val bufferPosition: Long get() {
        return frameCount
    }

    override fun setLooping(repeatReset: Int) {
        textureView.setVideoScaleMode(repeatReset)
    }

    /**
     * Only the view is detached; the listener and the retained texture stay in place.
     */
    override fun prepare() {
        parentView?.removeView(textureView)
    }

    override val videoWidth: Int get() {
        return textureView.scaleMode
    }

    override fun startPlayer(if_playItem: PlayItem) {

        var oldMediaPlayer: IMediaPlayer? = null
        // The field is cleared before release, so code reading mediaPlayer during the release sees
        // no player.
        oldMediaPlayer = mediaPlayer
        mediaPlayer = null
        oldMediaPlayer?.release()
        mediaPlayer = getMediaPlayer().apply {
            setOnPreparedListener(this@TextureViewPlayerImpl)
            setOnErrorListener(this@TextureViewPlayerImpl)
            setOnInfoListener(this@TextureViewPlayerImpl)
            setOnCompletionListener(this@TextureViewPlayerImpl)
            setOnBufferingUpdateListener(this@TextureViewPlayerImpl)
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            // The volume is set to the stream volume index as a float, so an index of 7 gives
            // setVolume(7f, 7f).
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            setVolume(
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                            .toFloat(), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                    .toFloat()
            )
            setLooping(false)
        }
        // The previous Surface is dropped and a new one wraps the retained texture. With no
        // texture yet, onSurfaceTextureAvailable supplies one later.
        surface?.release()
        surfaceTexture?.let {
            surface = Surface(it)
            mediaPlayer?.setSurface(surface)
        }
        // A missing play item or primary source, or a rejected data source, is caught here,
        // leaving the new player unprepared and reporting an error to the listener.
        try {
            mediaPlayer?.dataSource = playItem!!.primarySource!!.url
            mediaPlayer?.prepareAsync()
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
            notifyError(IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        }
        // Frames are counted from this point, after preparation has started.
        frameCount = 0L
    }

    override fun releasePlayer() {
        val tmp = mediaPlayer
        mediaPlayer = null
        tmp?.release()
        surface?.release()
        surfaceTexture?.release()
        // This removes every callback and message queued on this handler.
        handler.removeCallbacksAndMessages(null)
        parentView?.removeView(textureView)
        parentView = null
    }

    override fun setMuted(mute: Boolean) {
        // Any throwable from the volume calls is logged and swallowed.
        try {
            if (mute) {
                mediaPlayer?.setVolume(0F, 0F)
            } else {
                val audioManager =
                    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                mediaPlayer?.setVolume(
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        .toFloat(),
                    audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                        .toFloat()
                )
            }
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
        }
    }

    override fun onCompletion(mp: IMediaPlayer) {
        L.trace()
        notifyCompleted()
    }

    override fun onError(i: IMediaPlayer, what: Int, extra: Int): Boolean {
        notifyError(what, extra)
        L.logf("onError: what(%d), extra(%d)", what, extra)
        // Returning true reports the error as handled to the player.
        return true
    }

    override fun onInfo(mp: IMediaPlayer, what: Int, extra: Int): Boolean {
        notifyInfo(what, extra)
        L.logf("onInfo: what(%d), extra(%d)", what, extra)
        return true
    }

    override fun onPrepared(mp: IMediaPlayer) {
        notifyPlaying()
        // Tracks are selected on every device except the one matching this id, and only for
        // IXyzMediaPlayer instances.
        if (SvcHelper.getDeviceInfo() != "VS_Amlogic_M8SPROW_M8S_PRO_W_SVICLOUD_p21x") {
            if (IXyzMediaPlayer::class.java.isAssignableFrom(mp.javaClass)) {
                selectPreferredTracks(mp as IXyzMediaPlayer)
            }
        }
        // The view receives the decoded video's pixel size.
        textureView.setVideoSize(mp.videoWidth, mp.videoHeight)
        val initialPosition = playItem!!.initialPosition
        val duration = mp.duration

        L.logf("duration %d", duration)

        // Only media longer than 60 s seeks, to initialPosition modulo duration. For example,
        // 130000 with a duration of 120000 seeks to 10000.
        if (duration > 60 * 1000) {
            mp.seekTo((initialPosition % duration).toInt().toLong())
        }
        mp.start()
    }

    override fun onBufferingUpdate(mp: IMediaPlayer, percent: Int) {
    }

    override val isPlaying: Boolean get() {
        return mediaPlayer?.isPlaying == true
    }

    override val currentPosition: Long get() {
        // Position is reported only while playing, so a paused player yields 0.
        return if (mediaPlayer != null && mediaPlayer!!.isPlaying) mediaPlayer!!.currentPosition else 0L
    }

    override val duration: Long get() {
        return mediaPlayer?.duration ?: 0L
    }

    override fun seekTo(position: Long) {
        // Seeks requested while not playing are ignored.
        if (mediaPlayer?.isPlaying == true) {
            mediaPlayer?.seekTo(position.toInt().toLong())
        }
    }

    override fun pause() {
        // Pause is forwarded without checking that the player is playing.
        mediaPlayer?.pause()
    }

    override fun start() {
        mediaPlayer?.start()
    }

    override fun stop() {
        // Any exception from stop propagates to the caller.
        mediaPlayer?.stop()
    }
}
