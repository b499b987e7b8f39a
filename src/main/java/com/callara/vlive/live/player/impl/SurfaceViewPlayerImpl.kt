/*
 * Plays a PlayItem's primary URL through the player returned by getMediaPlayer, drawing onto an
 * XyzSurfaceView and showing an info table over it. The holder callback registered at construction
 * passes a surface created later to the current player. startPlayer releases any earlier player,
 * registers this object as its prepared, error, info, completion and buffering listener, and
 * starts asynchronous preparation. onPrepared then selects tracks, sizes the holder, seeks,
 * records the prepare time in the HUD and starts playback. attachTo must run before onShow, onHide
 * or onPrepared, because those dereference hudTable or infoHud with !!, and releasePlayer undoes
 * it.
 */
package com.callara.vlive.live.player.impl

import android.content.Context
import android.media.AudioManager
import android.view.Gravity
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TableLayout
import com.callara.vlive.bean.PlayItem
import com.callara.vlive.lib.R
import com.callara.vlive.live.player.IXyzMediaPlayer
import com.callara.vlive.ui.widget.InfoHudViewHolder
import com.callara.vlive.view.XyzSurfaceView
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.utils.L
import com.xyz.module.support.backdoor.BackdoorWindow
import com.xyz.module.support.backdoor.BackdoorWindow.DisplayListener
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.IMediaPlayer.OnBufferingUpdateListener
import tv.danmaku.ijk.media.player.IMediaPlayer.OnCompletionListener
import tv.danmaku.ijk.media.player.IMediaPlayer.OnErrorListener
import tv.danmaku.ijk.media.player.IMediaPlayer.OnInfoListener
import tv.danmaku.ijk.media.player.IMediaPlayer.OnPreparedListener

/***
 * 播放器，基于 SurfaceView 实现
 */
class SurfaceViewPlayerImpl(context: Context) : BasePlayerImpl(context), OnPreparedListener, OnErrorListener,
  OnInfoListener, OnCompletionListener, OnBufferingUpdateListener, DisplayListener {
  /**
   * This is null before the first startPlayer and after releasePlayer. Every use goes through ?.
   * so calls made then do nothing.
   */
  private var mediaPlayer: IMediaPlayer? = null
  /**
   * This is set only in surfaceCreated and never cleared by surfaceDestroyed, so startPlayer
   * checks the surface's validity before it uses the holder.
   */
  private var surfaceHolder: SurfaceHolder? = null
  private var parentView: ViewGroup? = null
  private val surfaceView = XyzSurfaceView(context)
  /**
   * startPlayer stamps startTime and onPrepared stamps preparedTime, and the HUD shows the
   * difference: 1000 and 1350 give 350 ms.
   */
  private var startTime: Long = 0
  private var preparedTime: Long = 0

  private var infoHud: InfoHudViewHolder? = null
  private var hudTable: TableLayout? = null


  init {
    val layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    )
    layoutParams.gravity = Gravity.CENTER
    surfaceView.layoutParams = layoutParams
    // If the surface appears after startPlayer, this attaches it to the existing player. If it
    // appears before, startPlayer sets the display itself.
    surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
      override fun surfaceCreated(holder: SurfaceHolder) {
        this@SurfaceViewPlayerImpl.surfaceHolder = holder
        this@SurfaceViewPlayerImpl.mediaPlayer?.setDisplay(this@SurfaceViewPlayerImpl.surfaceHolder)
      }

      override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
      override fun surfaceDestroyed(holder: SurfaceHolder) {}
    })
  }


  override val view: View? get() {
    return surfaceView
  }
  override fun attachTo(parent: ViewGroup?) {
    parentView = parent
    // Index 0 places the video below siblings already in the parent, and the HUD table added next
    // draws above it.
    parent?.addView(surfaceView, 0)
    hudTable = TableLayout(context)
    val params = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.WRAP_CONTENT,
      FrameLayout.LayoutParams.WRAP_CONTENT
    ).apply {
      gravity = Gravity.CENTER_VERTICAL or Gravity.END
    }
    hudTable!!.setBackgroundResource(R.color.black_50)
    parentView?.addView(hudTable, params)
    infoHud = InfoHudViewHolder(context, hudTable!!)
    // The first visibility follows whether any backdoor window is showing, and onShow and onHide
    // toggle it after that.
    hudTable!!.visibility = if (BackdoorWindow.isAnyShowing()) VISIBLE else GONE
    // The listener stays registered until releasePlayer removes it.
    BackdoorWindow.addListenerToAll(this)

  }

  override val decodeType: Int get() {
    return surfaceView.ratioMode
  }

  override fun onShow() {
    hudTable!!.visibility = VISIBLE
  }

  override fun onHide() {
    hudTable!!.visibility = GONE
  }
  override fun setSpeed(speed: Int) {
    surfaceView.setVideoRatioMode(speed)
  }

  // Reads the surface's next frame number through reflection; 1 if that fails.
  override val bufferPosition: Long get() {
    // With no holder or an invalid surface the result is 0. So 0 means there is no usable surface,
    // while 1 means the reflective lookup threw.
    surfaceHolder?.let {
      try {
        val surface = it.surface
        if (surface.isValid) {
          val method = Surface::class.java.getMethod("getNextFrameNumber")
          method.isAccessible = true
          return method.invoke(surface) as Long
        }
      } catch (e: Throwable) {
        return 1L
      }
    }
    return 0L
  }

  override fun setLooping(repeatReset: Int) {
    surfaceView.setVideoScaleMode(repeatReset)
  }

  override fun prepare() {
    // Only the video view is detached here; the HUD table stays in the parent.
    parentView?.removeView(surfaceView)
  }

  override val videoWidth: Int get() {
    return surfaceView.scaleMode
  }

  override fun startPlayer(if_playItem: PlayItem) {
    startTime = System.currentTimeMillis()
    var oldMediaPlayer: IMediaPlayer? = null
    // The field is cleared before release, so any method reading mediaPlayer during the release
    // sees no player rather than the one being freed.
    oldMediaPlayer = mediaPlayer
    mediaPlayer = null
    oldMediaPlayer?.release()
    mediaPlayer = getMediaPlayer().apply {
      infoHud?.setPlayer(this)
      setOnPreparedListener(this@SurfaceViewPlayerImpl)
      setOnErrorListener(this@SurfaceViewPlayerImpl)
      setOnInfoListener(this@SurfaceViewPlayerImpl)
      setOnCompletionListener(this@SurfaceViewPlayerImpl)
      setOnBufferingUpdateListener(this@SurfaceViewPlayerImpl)
      setLooping(false)
      setAudioStreamType(AudioManager.STREAM_MUSIC)
      // The display is set only for a valid surface; otherwise surfaceCreated attaches it when the
      // surface appears.
      surfaceHolder?.let {
        if (it.surface?.isValid == true) {
          setDisplay(surfaceHolder)
          setScreenOnWhilePlaying(true)
        }
      }
      dataSource = playItem?.primarySource?.url
      L.log("playItem.primarySource?.url is ${playItem?.primarySource?.url}")
      BackdoorWindow.log(" url is ${playItem?.primarySource?.url}")

      // The outcome arrives later through onPrepared or onError.
      prepareAsync()
    }
  }

  override fun releasePlayer() {
    val temp = mediaPlayer
    mediaPlayer = null
    temp?.release()
    infoHud?.setPlayer(null)
    parentView?.removeView(surfaceView)
    parentView?.removeView(hudTable)
    // The holder's Surface is released only after the player using it has been released.
    surfaceHolder?.surface?.release()
    BackdoorWindow.removeListener(this)
    parentView = null
  }



  override fun setMuted(mute: Boolean) {
    if (mute) {
      mediaPlayer?.setVolume(0F, 0F)
    } else {
      val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      mediaPlayer?.setVolume(
        audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
          .toFloat(), audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
          .toFloat()
      )
    }
  }

  override fun onCompletion(mp: IMediaPlayer) {
    notifyCompleted()
  }

  override fun onError(i: IMediaPlayer, what: Int, extra: Int): Boolean {
    notifyError(what, extra)
    // Returning true reports the error as handled to the player.
    return true
  }

  override fun onInfo(mp: IMediaPlayer, what: Int, extra: Int): Boolean {
    notifyInfo(what, extra)
    return true
  }

  override fun onPrepared(mp: IMediaPlayer) {

    notifyPlaying()
    // Track selection is skipped on the device whose id matches this string, and for players that
    // do not implement IXyzMediaPlayer.
    if (SvcHelper.getDeviceInfo() != "VS_Amlogic_M8SPROW_M8S_PRO_W_SVICLOUD_p21x") {
      if (IXyzMediaPlayer::class.java.isAssignableFrom(mp.javaClass)) {
        selectPreferredTracks(mp as IXyzMediaPlayer)
      }
    }
      // The holder buffer is matched to the decoded video's pixel size.
      surfaceHolder?.setFixedSize(mp.videoWidth, mp.videoHeight)
      val initialPosition = playItem!!.initialPosition
    val duration = mp.duration
    // The initial position applies only to media longer than 60 s and wraps by modulo. With
    // initialPosition 150000 and duration 100000 the seek goes to 50000. Shorter or unknown
    // durations start from the beginning.
    if (duration > 60 * 1000) {
      mp.seekTo((initialPosition % duration).toInt().toLong())
    }
    preparedTime = System.currentTimeMillis()

    infoHud!!.setPrepareTime(preparedTime - startTime)

    mp.start()
    }

  override fun onBufferingUpdate(mp: IMediaPlayer, percent: Int) {
  }

  override fun stop() {
    try {
      // Stopping from a state that does not allow it throws IllegalStateException, which is logged
      // rather than propagated.
      mediaPlayer?.stop()
    } catch (e: IllegalStateException) {
      e.printStackTrace()
    }
  }

  override val isPlaying: Boolean get() {
    return mediaPlayer?.isPlaying == true
  }

  override val currentPosition: Long get() {
    return mediaPlayer?.currentPosition ?: 0L
  }

  override val duration: Long get() {
    return mediaPlayer?.duration ?: 0L
  }

  override fun seekTo(position: Long) {
    try {
      mediaPlayer?.seekTo(position)
    } catch (ignored: Throwable) {
    }
  }

  override fun pause() {
    // Pause is forwarded only while the player reports that it is playing.
    if (mediaPlayer != null && mediaPlayer!!.isPlaying) {
      mediaPlayer?.pause()
    }
  }

  override fun start() {
    mediaPlayer?.start()
  }
}
