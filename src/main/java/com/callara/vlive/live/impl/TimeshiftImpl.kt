/*
 * Plays a time-shifted channel by giving the player the channel's record URL with a delay query,
 * and offers a timeline window for choosing a new delay. prepare must run before startPlay: it
 * calls the base prepare, adds the state overlay, wires the completion and prepared listeners,
 * registers this object as a target and builds the timeline window. Left and right key presses
 * fill that window with the channel's EPG programs. A seek from the window rounds the chosen time
 * to two-minute steps and replays the channel at that delay. timeshiftOffset, in seconds behind
 * now, feeds the URL, the tag key, the window's cursor and the seek comparison.
 */
package com.callara.vlive.live.impl

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView

import com.callara.vlive.TvLiveModule
import com.callara.vlive.VliveModule
import com.callara.vlive.bean.PlayItem
import com.callara.vlive.bean.TimeshiftChannel
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.bean.entity.realm.PlayLogHelper
import com.callara.vlive.contract.ILivePlayer.IView
import com.callara.vlive.lib.R
import com.callara.vlive.live.player.ViewPlayer
import com.callara.vlive.model.EpgManager
import com.callara.vlive.presenter.PlayManager
import com.callara.vlive.ui.widget.ITarget
import com.callara.vlive.ui.widget.TimeShiftedWindow
import com.callara.vlive.utils.collector.CollectorHelper
import com.callara.vlive.view.TimelinePicker
import com.xyz.base.utils.L
import com.xyz.module.helper.support.HelperSupport
import com.xyz.module.support.backdoor.BackdoorWindow
import com.xyz.module.tvbus.TvbusHelper

import io.reactivex.disposables.CompositeDisposable

import java.util.ArrayList
import java.util.Locale
import java.util.concurrent.TimeUnit

class TimeshiftImpl(context: Context): BaseLiveImpl<TimeshiftChannel>(context),
    ITarget.Collector, TimeShiftedWindow.IPlaybackWindowTarget {
    /**
     * Seconds behind live; the window cursor is placed at now minus offset × 1000 ms.
     */
    private var timeshiftOffset: Long = 0

    /**
     * Set to false after the first onPrepared, so the load-time log is recorded once; no shown
     * code sets it back to true.
     */
    var firstPrepare = true

    private lateinit var ivTimeshiftState: AppCompatImageView
    private lateinit var vState: View

    private val disposables = CompositeDisposable()

    private lateinit var mTimeShiftedWindow: TimeShiftedWindow

    /**
     * Keeps the activated flag and the visibility of the state icon in step.
     */
    private fun setTimeshiftStateVisible(visible: Boolean) {
        ivTimeshiftState.apply {
            isActivated = visible
            visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    private fun updateAndShowTimeShiftedWindow() {
        // doOnSubscribe shows a placeholder at once: one segment covering the last 24 hours, with
        // the cursor at the current offset. For example, an offset of 600 puts the cursor at now −
        // 600000 ms.
        val disposable = EpgManager.getPrograms(channel, context).doOnSubscribe { subscription ->
            val ms = System.currentTimeMillis()
            mTimeShiftedWindow.run {
                setLoading(true)
                setSegments(
                    listOf(
                        TimelinePicker.Segment().apply {
                            startTime = ms - TimeUnit.DAYS.toMillis(1)
                            endTime = ms
                            label = channel.name
                        }
                    )
                )
                seekToTime(ms - timeshiftOffset * 1000)
                showAndScheduleDismiss()
            }
        }.doFinally {
            // doFinally clears the loading flag on success and on error alike.
            mTimeShiftedWindow.setLoading(false)
        }.subscribe({ programs ->
            val segments = ArrayList<TimelinePicker.Segment>()
            programs.forEach {
                segments.add(TimelinePicker.Segment().apply {
                    label = it.name
                    startTime = it.startTime
                    endTime = it.endTime
                    tag = it
                })
            }

            // An empty program list keeps the 24-hour placeholder rather than clearing the
            // timeline.
            if (segments.isNotEmpty()) {
                mTimeShiftedWindow.setSegments(segments)
            }
        }, {
            it.printStackTrace()
        })
        // Kept so onRelease can cancel a pending EPG load.
        disposables.add(disposable)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Explicitly picks the ITarget.Collector implementation of touch handling.
        return super<ITarget.Collector>.onTouchEvent(event)
    }

    override val tag: String
        get() = HelperSupport.buildTimeShiftKey(TvLiveModule.getProjectId(), channel.tvNo, timeshiftOffset, viewPlayer.name)

    override fun getPriority(): Int = Int.MAX_VALUE

    override val parentView: View
        get() = view.playerContainer

    override fun startPlay(channel: TimeshiftChannel, autoPlay: Boolean, vararg ext: Any) {
        // The offset must be set before the URL below is built, because the URL embeds it as
        // delaytime.
        timeshiftOffset = channel.mOffset

        setTimeshiftStateVisible(true)

        val playItem = PlayItem().apply {
            title = channel.name
            initialPosition = 0
            sources = listOf(
                PlayItem.Source(
                    "${channel.recordUrl}?delaytime=$timeshiftOffset"
                )
            )
        }
        viewPlayer.play(playItem)

        // 记录加载播放需要的时间日志
        PlayLogHelper.track(context, "开始加载", 10, channel.tvNo)
        L.log("trackList 开始加载")

        BackdoorWindow.sendFormatted(view, "%s - %d - %s",
            playItem.title, urlIterator?.position() ?: 0,
            playItem.primarySource!!.url
        )

        view.run {
            // The loading tip is formatted with the offset in seconds.
            val tips = String.format(
                Locale.getDefault(),
                context.getString(R.string.timeshift),
                timeshiftOffset
            )
            showLoading(true, tips)
        }
    }

    override fun prepare(viewPlayer: ViewPlayer, view: IView, channel: TimeshiftChannel, vararg ext: Any) {
        super.prepare(viewPlayer, view, channel, *ext)

        L.log("EzLiveImpl init")
        onPlayStateChanged(0)

        // Inflated against the container for layout params but not attached, then added explicitly
        // and brought to the front so it sits above the video.
        vState = LayoutInflater.from(context).inflate(
            R.layout.layout_live_info, view.playerContainer, false
        ).apply {
            ivTimeshiftState = findViewById(R.id.iv_state)
            val llBadChannel: LinearLayout = findViewById(R.id.ll_bad_channel)
        }

        view.playerContainer.addView(vState)
        vState.bringToFront()

        // 时移播放结束后切回直播
        viewPlayer.setOnCompletedListener(object : ViewPlayer.OnCompletedListener {
            override fun onCompleted(viewPlayer: ViewPlayer?) {
                // When the time-shifted stream ends, the same channel is played again with time
                // shift turned off.
                PlayManager.tryPlay(XyzChannel.setTimeshift(channel, false)).subscribe()
            }
        })
        viewPlayer.setOnPreparedListener(object : ViewPlayer.OnPreparedListener {
            override fun onPrepared(viewPlayer: ViewPlayer?) {
                view.showLoading(false)
                // Playback is muted when the offset is zero or negative.
                if (timeshiftOffset <= 0) {
                    view.setMuted(true)
                }

                // 计算加载播放耗时
                if (firstPrepare) {
                    CollectorHelper.lastPlayLog.markPrepareCompleted()
                    PlayLogHelper.calcuStarted(context, channel)
                    firstPrepare = false
                }

                BackdoorWindow.sendMessage(view, "${viewPlayer?.playItem?.title} >> ${viewPlayer?.playItem?.primarySource?.url}")
            }
        })

        view.addTargets(this)
        // The window is built after this object is registered with the view. Dismissing it with
        // the search or voice-assist key shows the loading view.
        mTimeShiftedWindow = TimeShiftedWindow(this)
        mTimeShiftedWindow.setDismissKeyCodes(KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_SEARCH)
        mTimeShiftedWindow.setOnKeyDismissListener {
            if (it == KeyEvent.KEYCODE_SEARCH || it == KeyEvent.KEYCODE_VOICE_ASSIST) {
                view.showLoading()
            }
        }
        mTimeShiftedWindow.setInteractive(true)
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Returns true only for a key-down of DPAD left or right when the channel allows playback
        // and time shift is enabled. run comes last, so the window opens only when every check
        // passes; any other key returns false.
        return channel.canPlayback && event.action == KeyEvent.ACTION_DOWN
                && event.keyCode.let { it == KeyEvent.KEYCODE_DPAD_LEFT || it == KeyEvent.KEYCODE_DPAD_RIGHT }
                && VliveModule.timeshift && run {
            updateAndShowTimeShiftedWindow()
            true
        }
    }

    override fun addCollector(collector: ITarget.Collector) {
        view.addTargets(collector)
    }

    override fun onSeekRequested(segment: TimelinePicker.Segment?, e: Long) {
        // 2分钟为基准
        val baseOffsetMillis = TimeUnit.MINUTES.toMillis(2) / 1000
        val offset = (System.currentTimeMillis() - e) / 1000
        // Rounds down to 120-second steps. For example, now − e = 385000 ms gives offset 385, and
        // 385 / 120 × 120 = 360.
        val value = offset / baseOffsetMillis * baseOffsetMillis
        if (value != timeshiftOffset) {
            // A time less than two minutes back, or a time in the future, gives zero or less and
            // is ignored; the same rounded value is also ignored.
            if (value > 0) {
                timeshiftOffset = value
                resetState()
                PlayManager.play(XyzChannel.setTimeshift(channel.channel, true, value))

                // Only program segments carry an XyzProgram tag; the placeholder's tag is null, so
                // let skips it, and a failed cast is swallowed.
                segment?.tag?.let { tag ->
                    try {
                        val prog = tag as XyzProgram
                        L.print("[EZ_LIVE] seek >> $timeshiftOffset >> ${prog.name}")

                        view.onChannelLongPress(prog)
                    } catch (e: Throwable) {
                    }
                }
            }
        }
    }

    override fun removeCollector(collector: ITarget.Collector) {
        view.removeTargets(collector)
    }

    override fun onRelease() {
        // Undoes what prepare registered: the target, the overlay, pending handler messages, EPG
        // subscriptions and tvbus playback.
        view.removeTargets(this)
        view.playerContainer.removeView(vState)
        handler.removeCallbacksAndMessages(null)
        disposables.clear()
        TvbusHelper.stopPlay()
    }

    private val handler by lazy { Handler(Looper.getMainLooper()) }
}
