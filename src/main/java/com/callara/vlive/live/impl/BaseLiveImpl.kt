package com.callara.vlive.live.impl

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzUrl
import com.callara.vlive.bean.entity.realm.PlayLogHelper
import com.callara.vlive.config.LocalConfigManager
import com.callara.vlive.contract.ILivePlayer
import com.callara.vlive.live.Live
import com.callara.vlive.live.player.AlbumPlayerHelper
import com.callara.vlive.live.player.ViewPlayer
import com.callara.vlive.utils.NetworkUtils
import com.xyz.base.reporter.action.ReporterManager
import com.xyz.base.utils.L
import com.xyz.base.utils.LoopListIterator
import com.xyz.base.utils.toLoopListIterator
import com.xyz.module.support.backdoor.BackdoorWindow

/**
 * What every live type shares: [prepare] binds the player to the view (its video view goes into the
 * player container) and the channel; [play] starts the type's own [startPlay] and watches the
 * playback. A preparing or buffering timeout, an error, a stuck picture or a low network speed
 * restarts it through [recoveryPlayback] when the local config's play setting allows it.
 * Recovery types follow the play log's timeout codes (PlayLogHelper.calcuLoadTimeOut): 0 error,
 * 1 preparing timeout, 2 playing stuck, 3 buffering timeout, 4 low speed; -1 is the network
 * coming back.
 */
abstract class BaseLiveImpl<T : XyzChannel>(val context: Context) : Live<T> {
    protected lateinit var view: ILivePlayer.IView
    protected lateinit var viewPlayer: ViewPlayer
    protected lateinit var channel: T
    private var extras: Array<out Any> = arrayOf()

    /** The channel's sources, starting on the first. */
    protected var urlIterator: LoopListIterator<XyzUrl>? = null
    protected var isReleased = false

    private var playState = STATE_IDLE
    private val checkHandler = Handler(Looper.getMainLooper())
    private var bufferCheck = false
    private var lastFrames = -1L
    private var framesMoving = false
    private var bufferingSince = 0L
    private var lowSpeedSeconds = 0

    abstract val tag: String

    open val isSpeedCheckEnabled: Boolean
        get() = true

    protected val reportAppType: ReporterManager.AppType
        get() = when (channel.type) {
            XyzChannel.TYPE_VLIVE_CHANNEL -> ReporterManager.AppType.LOOP
            XyzChannel.TYPE_VLIVE_PROGRAM, XyzChannel.TYPE_EZ_PROGRAM -> ReporterManager.AppType.PB
            XyzChannel.TYPE_TIMESHIFT -> ReporterManager.AppType.TD
            else -> ReporterManager.AppType.LIVE
        }

    /** The player's prepared listener; a type that sets its own calls this one from it. */
    protected val preparedListener: ViewPlayer.OnPreparedListener? = ViewPlayer.OnPreparedListener {
        onPlayStateChanged(STATE_READY)
        view.showLoading(false)
    }

    /**
     * Starts the channel on the player. [resume] is true when playback restarts (recovery, reload),
     * false for a fresh start; [ext] are the extras given to [prepare].
     */
    protected abstract fun startPlay(channel: T, resume: Boolean, vararg ext: Any)

    protected open fun onBufferingStart() {
        bufferingSince = System.currentTimeMillis()
        view.showLoading(true)
        if (bufferCheck) checkHandler.postDelayed(bufferingTimeout, BUFFERING_TIMEOUT)
    }

    protected open fun onBufferingEnd() {
        checkHandler.removeCallbacks(bufferingTimeout)
        if (bufferingSince > 0) {
            PlayLogHelper.calcuBufferTime(context, channel, bufferingSince, System.currentTimeMillis())
        }
        bufferingSince = 0
        view.showLoading(false)
    }

    protected open fun onRenderingStart() {
        onPlayStateChanged(STATE_READY)
        view.showLoading(false)
    }

    protected open fun onRelease() {}

    /** Called before a recovery restarts playback, e.g. to move on to the next source. */
    protected open fun onRetry(flag: Int, arg: Int, args: Array<Any>) {}

    protected fun onPlayStateChanged(state: Int) {
        playState = state
    }

    /** Forgets the playback state and stops watching it, before the channel is played anew. */
    protected fun resetState() {
        stopBufferCheck()
        stopSpeedCheck()
        onPlayStateChanged(STATE_IDLE)
    }

    override fun prepare(player: ViewPlayer, view: ILivePlayer.IView, channel: T, vararg extras: Any) {
        this.viewPlayer = player
        this.view = view
        this.channel = channel
        this.extras = extras
        // a released Live is prepared again when the player changes (LiveDelegate.applySetting)
        isReleased = false
        urlIterator = channel.urls.toLoopListIterator()
        player.attachTo(view.playerContainer)
        player.setOnPreparedListener(preparedListener!!)
        player.setOnInfoListener { _, what, _ ->
            when (what) {
                INFO_BUFFERING_START -> onBufferingStart()
                INFO_BUFFERING_END -> onBufferingEnd()
                INFO_RENDERING_START -> onRenderingStart()
            }
        }
        player.setOnErrorListener { _, what, extra ->
            L.warn("Play error >>> $what, $extra, ${channel.name}")
            BackdoorWindow.sendMessage(view, "播放错误[$what]-$extra")
            if (LocalConfigManager.playSetting?.isResumeOnError == true) recover(0, extra) else view.showLoading(false)
        }
        AlbumPlayerHelper.setReplayCallback { replay, args ->
            if (replay) recoveryPlayback(3, -1, arrayOf(*args))
        }
    }

    override fun play(autoPlay: Boolean) {
        if (isReleased) return
        onPlayStateChanged(STATE_PREPARING)
        view.showLoading(true)
        startBufferCheck()
        if (isSpeedCheckEnabled) startSpeedCheck()
        startPlay(channel, autoPlay, *extras)
    }

    override fun pause() {
        stopBufferCheck()
        stopSpeedCheck()
        viewPlayer.pause()
    }

    override fun release() {
        if (isReleased) return
        isReleased = true
        resetState()
        onRelease()
        viewPlayer.release()
    }

    override fun setMuted(muted: Boolean) {
        viewPlayer.setMuted(muted)
    }

    /** A paused playback goes on where it stopped; anything else starts again. */
    override fun reload() {
        if (isReady && !viewPlayer.isPlaying) {
            viewPlayer.start()
            startBufferCheck()
            if (isSpeedCheckEnabled) startSpeedCheck()
        } else {
            play(true)
        }
    }

    override fun recoveryPlayback(typeRetry: Int, spits: Int, args: Array<Any>) {
        if (isReleased) return
        L.log("Recovery playback >>> type: $typeRetry, $spits, ${args.joinToString()}, ${channel.name}")
        onRetry(typeRetry, spits, args)
        play(true)
    }

    override val isReady: Boolean
        get() = playState == STATE_READY

    override val isPlaying: Boolean
        get() = this::viewPlayer.isInitialized && viewPlayer.isPlaying

    override val url: XyzUrl?
        get() = urlIterator?.current()

    override fun seekTo(milliseconds: Long) {
        viewPlayer.seekTo(milliseconds)
    }

    private fun recover(type: Int, arg: Int = -1) {
        stopBufferCheck()
        stopSpeedCheck()
        recoveryPlayback(type, arg)
    }

    private val preparingTimeout = Runnable {
        if (!isReady && !viewPlayer.isPlaying && LocalConfigManager.playSetting?.isResumeOnPreparingTimeout == true) recover(1)
    }

    private val bufferingTimeout = Runnable {
        if (LocalConfigManager.playSetting?.isResumeOnBufferingTimeout == true) recover(3)
    }

    /** The picture is stuck when the player's frame counter, once moving, stands still while playing. */
    private val stuckCheck = object : Runnable {
        override fun run() {
            val frames = viewPlayer.bufferPosition
            val stuck = framesMoving && frames == lastFrames && viewPlayer.isPlaying
            framesMoving = framesMoving || (lastFrames >= 0 && frames > lastFrames)
            lastFrames = frames
            if (stuck && LocalConfigManager.playSetting?.isResumeOnPlayingStuck == true) {
                recover(2)
            } else {
                checkHandler.postDelayed(this, STUCK_CHECK_INTERVAL)
            }
        }
    }

    private val lowSpeedCheck = object : Runnable {
        override fun run() {
            val speed = NetworkUtils.computeSpeed(context)
            lowSpeedSeconds = if (viewPlayer.isPlaying && speed < LOW_SPEED) lowSpeedSeconds + 1 else 0
            if (lowSpeedSeconds >= LOW_SPEED_SECONDS && LocalConfigManager.playSetting?.isResumeOnLowSpeed == true) {
                recover(4)
            } else {
                checkHandler.postDelayed(this, 1000)
            }
        }
    }

    private fun startBufferCheck() {
        stopBufferCheck()
        bufferCheck = true
        lastFrames = -1
        framesMoving = false
        checkHandler.postDelayed(preparingTimeout, PREPARING_TIMEOUT)
        checkHandler.postDelayed(stuckCheck, STUCK_CHECK_INTERVAL)
    }

    protected fun stopBufferCheck() {
        bufferCheck = false
        checkHandler.removeCallbacks(preparingTimeout)
        checkHandler.removeCallbacks(bufferingTimeout)
        checkHandler.removeCallbacks(stuckCheck)
    }

    private fun startSpeedCheck() {
        stopSpeedCheck()
        lowSpeedSeconds = 0
        checkHandler.postDelayed(lowSpeedCheck, 1000)
    }

    protected fun stopSpeedCheck() {
        checkHandler.removeCallbacks(lowSpeedCheck)
    }

    companion object {
        const val STATE_IDLE = 0
        const val STATE_PREPARING = 1
        const val STATE_READY = 2

        private const val INFO_RENDERING_START = 3
        private const val INFO_BUFFERING_START = 701
        private const val INFO_BUFFERING_END = 702

        private const val PREPARING_TIMEOUT = 20_000L
        private const val BUFFERING_TIMEOUT = 15_000L
        private const val STUCK_CHECK_INTERVAL = 5_000L

        /** Kilobytes a second, over [LOW_SPEED_SECONDS] seconds in a row. */
        private const val LOW_SPEED = 10L
        private const val LOW_SPEED_SECONDS = 10
    }
}
