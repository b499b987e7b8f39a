/*
 * Plays one scheduled program of a channel through the shared ViewPlayer. It shows name and
 * channel overlays and loads the program's entries as segments into a time-shift window. As an
 * item nears its end, it resolves and preloads the next program, then on completion asks
 * PlayManager to play the pending, next or owner program. playPosition holds the start offset used
 * by startPlay, seeks, recovery and completion. prepare must run before startPlay, because
 * startPlay dereferences timeShiftedWindow with !!, and onRelease undoes what prepare added.
 */
package com.callara.vlive.live.impl

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.TextView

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
import com.callara.vlive.ui.widget.TimeShiftedWindow
import com.callara.vlive.view.TimelinePicker
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.service.svc.BadResponseException
import com.xyz.base.service.vod.DispatchResultCacheRx
import com.xyz.base.utils.L
import com.xyz.module.helper.support.HelperSupport

import io.reactivex.disposables.CompositeDisposable

class VLivePlaybackImpl(context: Context) : BaseLiveImpl<XyzProgram>(context), ITarget.Collector, TimeShiftedWindow.IPlaybackWindowTarget {
    private var infoView: View? = null
    private lateinit var ivTimeshiftState: AppCompatImageView
    private lateinit var vState: View
    private var timeShiftedWindow: TimeShiftedWindow? = null
    private var pendingProgram: XyzProgram? = null
    private var playPosition: Long = 0L
    /**
     * Uses the player's live position while it is playing, otherwise the last stored offset, such
     * as one set by a seek request or by recovery.
     */
    private fun currentPosition() = if (viewPlayer.isPlaying) viewPlayer.currentPosition else playPosition
    /**
     * The PlayItem is built only to pick its primary URL, which is resolved and its first result
     * preloaded. pendingProgram is set only on success. On E000001 the method recurses to the
     * following program and stops once a program has no primary URL. On other errors
     * pendingProgram stays null, so the position listener can try again.
     */
    private fun prepareProgram(program: XyzProgram?) {
        val playItem =
                PlayItem().apply {
                    sources = program?.urls?.map { PlayItem.Source(it.url) }
                    initialPosition = initialPosition
                    title = program?.name
                }
        playItem.primarySource?.url?.run {
            DispatchResultCacheRx.rxDispatchResult(this).compose(RxHelper.defaultSchedulers()).subscribe({
                AlbumPlayerHelper.preload(it.first(), 0, VliveModule.preloadTs)
                pendingProgram = program
            }, {
                // On error code E000001 try the following program instead
                if (it is BadResponseException && it.retCode == "E000001") {
                    prepareProgram(program?.next)
                }
            }).run {
                // Kept so onRelease can cancel lookups still in flight.
                mCompositeDisposable.add(this)
            }
        }
    }

    private val mCompositeDisposable: CompositeDisposable by lazy { CompositeDisposable() }
    /**
     * Picks ITarget.Collector's implementation explicitly over the other supertype's.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return super<ITarget.Collector>.onTouchEvent(ev)
    }

    override fun startPlay(program: XyzProgram, resume: Boolean, vararg ext: Any) {
        // On a fresh start the first extra argument is the start offset in ms, so "90000" gives
        // 90000. A missing or non-numeric value gives 0. A resume keeps the stored offset.
        if (!resume) {
            playPosition = ext.getOrNull(0)?.toString()?.toLongOrNull() ?: 0
        }
        (if (urlIterator?.current() == null) urlIterator?.next() else urlIterator?.current())?.url?.run { PlayLogHelper.host(context, this) }
        infoView?.run {
            findViewById<TextView>(R.id.vtv_play_name).text = program.name
            findViewById<TextView>(R.id.tv_vlive_channel_name).text = program.owner?.name
        }
        // Each list entry becomes a segment whose tag is the entry itself, and onSeekRequested
        // casts that tag back to XyzProgram.
        timeShiftedWindow!!.setSegments(arrayListOf<TimelinePicker.Segment>().apply {  program.getList().map { TimelinePicker.Segment().apply {
            this.label = it.name
            this.startTime = it.startTime
            this.endTime = it.endTime
            this.tag = it
        }.run(this::add)  }})
        viewPlayer.setOnPositionChangedListener(object : ViewPlayer.OnPositionChangedListener {
            override fun onPositionChanged(position: Long, duration: Long) {
                // Within the last 30 s, prepare the next program once
                if (duration - position <= 30 * 1000) {
                    if (pendingProgram == null) {
                        prepareProgram(program.next)
                    }
                }
            }
        })
        viewPlayer.setOnCompletedListener(object : ViewPlayer.OnCompletedListener {
            override fun onCompleted(player: ViewPlayer?) {
                // The preloaded program is preferred, then program.next, then the owner.
                val nextProgram = pendingProgram ?: (program.next ?: program.owner)
                L.v("Play complete, next program >>> $nextProgram")
                nextProgram?.run {
                    PlayManager.tryPlay(this).subscribe()
                }
                // Reset so the following item starts with no pending program and from offset 0.
                pendingProgram = null
                playPosition = 0
            }
        })
        viewPlayer.play(PlayItem().apply {
                initialPosition = playPosition
                title = program.name
                sources = program.urls.map { PlayItem.Source(it.url) }.toList()
                }
        )
        PlayLogHelper.track(context, "开始加载", 10, program.tvNo)
    }

    override fun prepare(viewPlayer: ViewPlayer, view: ILivePlayer.IView, channel: XyzProgram, vararg ext: Any) {
        super.prepare(viewPlayer, view, channel, *ext)
        L.v("VLivePlaybackImpl init")
        // vState keeps the whole inflated layout, so onRelease can remove it from the container.
        LayoutInflater.from(context).inflate(R.layout.layout_live_info,
                view.playerContainer, false).apply {
            ivTimeshiftState = findViewById(R.id.iv_state)
            ivTimeshiftState.isActivated = true
            vState = this
        }.also { view.playerContainer.addView(it) }.bringToFront()
        view.addTargets(this)
        timeShiftedWindow = TimeShiftedWindow(this)
        infoView = LayoutInflater.from(context).inflate(R.layout.layout_vlive_info,
                view.playerContainer, false)
                .also { view.playerContainer.addView(it) }.apply { bringToFront() }
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Only key-down is consumed. Key-up and other keys return false.
        if (event.action == KeyEvent.ACTION_DOWN) when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT -> {
                // The window works in absolute time: startTime 1000000 plus position 5000 opens it
                // at 1005000. Left and right both just open it there.
                timeShiftedWindow?.seekToTime(channel.startTime + currentPosition())
                timeShiftedWindow?.showAndScheduleDismiss()
                return true
            }
        }
        return false
    }

    override fun addCollector(collector: ITarget.Collector) {
        view.addTargets(collector)
    }

    /**
     * Turns an absolute time into an offset within the segment, so 1200000 minus start 1000000
     * gives 200000. The same program seeks in place, another one is played by PlayManager from
     * that offset. runCatching swallows a failed cast of the tag.
     */
    override fun onSeekRequested(segment: TimelinePicker.Segment?, seekPosition: Long) {
        if (segment == null) return
        runCatching {
            (segment.tag as XyzProgram?)?.run {
                playPosition = seekPosition - segment.startTime
                if (channel.id == this.id) {
                    viewPlayer.seekTo(playPosition)
                } else {
                    PlayManager.tryPlay(this, playPosition).subscribe()
                }
            }
        }
    }

    override val isSpeedCheckEnabled: Boolean
        get() = false
    override val tag: String
        get() = HelperSupport.buildVliveKey(TvLiveModule.getProjectId(), channel.tvNo, channel.id, viewPlayer.name)
    override fun recoveryPlayback(errCode: Int, bufferTimes: Int, ext: Array<Any>) {
        // Error 4 within the last minute of the item is ignored
        if(errCode== 4 && viewPlayer.duration - viewPlayer.currentPosition <= 60*1000) {
            return
        }
        // Stored before the base recovery so a restart resumes from here.
        playPosition = viewPlayer.currentPosition
        super.recoveryPlayback(errCode, bufferTimes, ext)
    }

    override val parentView: View
        get() = view.playerContainer
    /**
     * Buffering events go to the base class first, then to AlbumPlayerHelper.
     */
    override fun onBufferingEnd() {
        super.onBufferingEnd()
        AlbumPlayerHelper.onBufferingEnd()
    }

    override fun onBufferingStart() {
        super.onBufferingStart()
        AlbumPlayerHelper.onBufferingStart()
    }

    override fun removeCollector(collector: ITarget.Collector) {
        view.removeTargets(collector)
    }

    override fun onRelease() {
        // clear disposes pending lookups but leaves the container usable for later additions.
        mCompositeDisposable.clear()
        view.removeTargets(this)
        view.playerContainer.removeView(infoView)
        view.playerContainer.removeView(vState)
    }
}
