/*
 * Plays one recorded program by appending its start and end seconds to the program's first URL,
 * starting at a stored offset. Within the last 30 seconds it preloads the next program's stream,
 * and on completion it moves to the next program or back to the owning channel. Left, right,
 * rewind and fast-forward keys open either a simple seek bar or a timeline of the owner's
 * programs. Seeks inside the current program go straight to the player, while seeks into other
 * programs go through PlayManager. prepare adds an info overlay and registers this object as a
 * view target, and onRelease removes both and clears pending preload subscriptions.
 */
package com.callara.vlive.live.impl

import android.content.Context
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.callara.vlive.TvLiveModule
import com.callara.vlive.VliveModule
import com.callara.vlive.bean.PlayItem
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.bean.entity.realm.PlayLogHelper
import com.callara.vlive.contract.ILivePlayer
import com.callara.vlive.lib.R
import com.callara.vlive.live.player.AlbumPlayerHelper
import com.callara.vlive.live.player.ViewPlayer
import com.callara.vlive.presenter.PlayManager
import com.callara.vlive.ui.widget.ITarget
import com.callara.vlive.ui.widget.SingleProgramSeekBarWindow
import com.callara.vlive.ui.widget.TimeShiftedWindow
import com.callara.vlive.view.TimelinePicker
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.service.svc.BadResponseException
import com.xyz.base.service.vod.DispatchResultCacheRx
import com.xyz.base.utils.L
import com.xyz.module.helper.support.HelperSupport
import com.xyz.module.support.backdoor.BackdoorWindow
import io.reactivex.disposables.CompositeDisposable
import java.util.Date

class EzPlaybackImpl(context: Context) : BaseLiveImpl<XyzProgram>(context), ITarget.Collector,
    TimeShiftedWindow.IPlaybackWindowTarget, SingleProgramSeekBarWindow.Target {

    /**
     * Offset in milliseconds into the program where playback starts. It comes from the first extra
     * argument on a fresh start, from the player position on recovery, and from the picked time on
     * a seek.
     */
    private var initialPosition = 0L
    /**
     * Becomes non-null once a preload of a following program succeeds. While it is null, the
     * position listener keeps requesting a preload.
     */
    private var currentProgram: XyzProgram? = null

    private val mTimeShiftedWindow by lazy {
        TimeShiftedWindow(this).apply {
            setInteractive(true)
        }
    }

    private val mSingleProgramSeekBarWindow by lazy {
        SingleProgramSeekBarWindow(this)
    }

    private lateinit var vState: View
    private lateinit var ivTimeshiftState: AppCompatImageView

    private val mCompositeDisposable by lazy {
        CompositeDisposable()
    }

    override val parentView: View
        get() = view.playerContainer

    /**
     * The owner's tvNo falls back to an empty string when the program has no owner.
     */
    override val tag: String
        get() = HelperSupport.buildPlaybackKey(
            TvLiveModule.getProjectId(),
            channel.owner?.tvNo ?: "",
            channel.startTime,
            channel.endTime,
            viewPlayer.name
        )

    /**
     * Until the player is prepared, this reports the requested start offset rather than the
     * player's position; a paused player reports where it stopped.
     */
    private fun getCurrentPlaybackPosition() =
        if (isReady) viewPlayer.currentPosition else initialPosition

    /**
     * Speed checking is turned off for playback.
     */
    override val isSpeedCheckEnabled: Boolean
        get() = false

    /**
     * Returns null when the program has no URL or its first URL is empty, so startPlay then plays
     * nothing.
     */
    private fun buildPlayItem(program: XyzProgram): PlayItem? {
        val firstUrl = program.urls.firstOrNull()?.url
        if (TextUtils.isEmpty(firstUrl)) {
            return null
        }
        // Millisecond times become whole seconds through integer division, e.g. startTime
        // 1_700_000_000_500 gives starttime=1700000000.
        val url = firstUrl + "?starttime=${program.startTime / 1000}&endtime=${program.endTime / 1000}"
        return PlayItem().apply {
            title = program.name
            initialPosition = this@EzPlaybackImpl.initialPosition
            sources = listOf(PlayItem.Source(url))
        }
    }

    //预加载下个节目第一个片源的第一个流地址
    private fun loadNextProgram(program: XyzProgram?) {
        val playItem = PlayItem().apply {
            sources = program?.urls?.map {
                PlayItem.Source(it.url)
            }
            initialPosition = this.initialPosition
            title = program?.name
        }

        // Only the primary source is dispatched, and the first dispatched result is preloaded from
        // position 0. A null program or one without URLs preloads nothing.
        playItem.primarySource?.url?.let { value ->
            DispatchResultCacheRx.rxDispatchResult(value)
                .compose(RxHelper.defaultSchedulers())
                .subscribe({
                    AlbumPlayerHelper.preload(it.first(), 0, VliveModule.preloadTs)
                    currentProgram = program
                }, {
                    // For this return code the program after this one is tried instead, walking
                    // the chain until a dispatch succeeds. Any other error ends the attempt.
                    if (it is BadResponseException && it.retCode == "E000001") {
                        loadNextProgram(program?.next)
                    }
                }).also {
                    // Kept so that onRelease can clear a subscription that is still pending.
                    mCompositeDisposable.add(it)
                }
        }
    }

    private fun showSeekBarWindow() {
        mSingleProgramSeekBarWindow.bindProgram(channel)
        // Places the bar at the player position, or at the requested start offset before the
        // player is ready.
        mSingleProgramSeekBarWindow.seekTo(getCurrentPlaybackPosition())
        mSingleProgramSeekBarWindow.showAndScheduleDismiss()
        L.verbose("channel: ${channel.name}, currentPosition: $initialPosition, mSingleProgramSeekBarWindow： $mSingleProgramSeekBarWindow")
    }

    private fun showTimeShiftedWindow() {
        val timeNow = System.currentTimeMillis()
        val timeOneDayAgo = timeNow - DateUtils.DAY_IN_MILLIS

        // 这里用Set一下，避免重复添加
        val segments =
            channel.getList().map {
                TimelinePicker.Segment().apply {
                    this.startTime = it.startTime
                    this.endTime = it.endTime
                    this.label = it.name
                    this.tag = it
                }
            }
                .toSet()
                .toList()
        // With no programs, a single segment spanning the last 24 hours and labelled with the
        // channel name is shown. It has no tag, so seeking on it does nothing in onSeekRequested.
        mTimeShiftedWindow.setSegments(if (segments.isEmpty()) {
            listOf(TimelinePicker.Segment().apply {
                this.startTime = timeOneDayAgo
                this.endTime = timeNow
                this.label = channel.name
            })
        } else {
            segments
        })
        // Turns the offset into an absolute time, e.g. a program starting at 10:00 that is 5
        // minutes in is marked at 10:05.
        mTimeShiftedWindow.seekToTime(channel.startTime + getCurrentPlaybackPosition())
        mTimeShiftedWindow.showAndScheduleDismiss()
    }

    override fun startPlay(xyzProgram: XyzProgram, resume: Boolean, vararg ext: Any) {
        // A resume keeps the previous offset. Otherwise the first extra argument is parsed through
        // toString, so 90000 or "90000" gives 90000, and a missing or non-numeric value gives 0.
        if (!resume) {
            this.initialPosition =
                ext.getOrNull(0)?.toString()?.toLongOrNull() ?: 0L
        }
        // Uses the iterator's current URL, or advances it when there is none. The URL is only used
        // to log its host.
        val dispatchedUrl = this.urlIterator?.current() ?: urlIterator?.next()
        dispatchedUrl?.url?.let {
            PlayLogHelper.host(context, it)
        }
        // Without a buildable URL nothing is played, but the listeners below are still installed.
        buildPlayItem(xyzProgram)?.let {
            viewPlayer.play(it)
            PlayLogHelper.track(context, "开始加载", 10, xyzProgram.tvNo)
            BackdoorWindow.sendFormatted(view, "%s - %s", it.title, it.primarySource!!.url)
        }

        viewPlayer.setOnPositionChangedListener(object : ViewPlayer.OnPositionChangedListener {
            override fun onPositionChanged(progress: Long, duration: Long) {
                // For example, a duration of 1_800_000 and progress of 1_771_000 leave 29_000 ms,
                // which triggers the preload.
                if (duration - progress <= 30_000 && currentProgram == null) {
                    loadNextProgram(xyzProgram.next)
                }
            }
        })

        viewPlayer.setOnCompletedListener(object : ViewPlayer.OnCompletedListener {
            override fun onCompleted(player: ViewPlayer?) {
                // When there is no next program, or the next one is currently live, playback
                // returns to the owning channel. Otherwise it continues with the next recorded
                // program.
                val next = if (channel.next == null) {
                    channel.owner
                } else if (channel.next!!.isOnLive) {
                    channel.owner
                } else {
                    channel.next
                }
                next?.let {
                    PlayManager.tryPlay(next).subscribe() //play next
                }
            }
        })
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Only key-down of these four keys is consumed. Key-up and all other keys pass through.
        if (event?.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT,
                KeyEvent.KEYCODE_DPAD_RIGHT,
                KeyEvent.KEYCODE_MEDIA_REWIND,
                KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                    // The module flag picks the simple single-program bar over the timeline
                    // window.
                    if (VliveModule.simplePlaybackSeekbar) {
                        showSeekBarWindow()
                    } else {
                        showTimeShiftedWindow()
                    }
                    return true
                }
            }
        }
        return false
    }

    override fun prepare(
        viewPlayer: ViewPlayer,
        view: ILivePlayer.IView,
        channel: XyzProgram,
        vararg ext: Any
    ) {
        // The base prepare runs first so that view and context are available for the overlay.
        super.prepare(viewPlayer, view, channel, *ext)
        vState = LayoutInflater.from(context)
            .inflate(R.layout.layout_live_info, view.playerContainer, false).apply {
                ivTimeshiftState = findViewById<AppCompatImageView>(R.id.iv_state).also {
                    it.isActivated = true
                }
            }
        // The overlay is added above the player, and this object is registered so the view can
        // route targets to it.
        view.playerContainer.addView(vState)
        vState.bringToFront()
        view.addTargets(this)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    /**
     * Collectors are forwarded to the view's own target list.
     */
    override fun addCollector(collector: ITarget.Collector) {
        this.view.addTargets(collector)
    }

    override fun removeCollector(collector: ITarget.Collector) {
        this.view.removeTargets(collector)
    }

    override fun recoveryPlayback(type: Int, arg: Int, ext: Array<Any>) {
        // For type 4, a recovery is skipped while the player is still playing with at most 60
        // seconds left, letting the program run to its end.
        if (type == 4 && viewPlayer.duration - viewPlayer.currentPosition <= 60_000
            && viewPlayer.isPlaying) {
            return
        }
        // Saving the position makes the restarted playback resume where it stopped.
        initialPosition = viewPlayer.currentPosition
        super.recoveryPlayback(type, arg, ext)
    }

    override fun onRelease() {
        view.removeTargets(this)
        view.playerContainer.removeView(vState)
        mCompositeDisposable.clear()
    }

    override fun onSeekRequested(segment: TimelinePicker.Segment?, indicatedTime: Long) {
        L.info("[EZ_PLAYBACK] Process seek >> indicatedTime: ${Date(indicatedTime)}")
        L.debug("Current program progress >>> ${viewPlayer.currentPosition}, ${viewPlayer.duration}")
        try {
            (segment?.tag as? XyzProgram)?.let { program ->
                initialPosition = indicatedTime - segment.startTime
                if (channel.id == program.id) {
                    viewPlayer.seekTo(initialPosition)
                    L.info("[EZ_PLAYBACK] Seek to >>> $initialPosition")
                } else if (program.isPlayable) {
                    PlayManager.tryPlay(program, initialPosition).subscribe()
                    L.info("[EZ_PLAYBACK] Play program to >>> $program, $initialPosition")
                }
            }
        } catch (ignore: Throwable) {
        }
    }

    override fun onSeekTo(position: Long) {
        // The window reports absolute times, so the program's start time is subtracted to get a
        // player offset.
        viewPlayer.seekTo(position - channel.startTime)
    }

    override fun onBufferingEnd() {
        super.onBufferingEnd()
        // Also tells the preload helper that buffering has finished.
        AlbumPlayerHelper.onBufferingEnd()
    }
}
