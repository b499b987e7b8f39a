/*
 * Plays an XyzChannel by walking its sources in a looping iterator. A type-1 source plays directly
 * with the login token appended; a type-2 source goes through TvbusHelper, which calls back with a
 * playable URL, a timeout or an error code. prepare adds a status overlay, the prepared listener
 * and the time-shift window, and startPlay then runs doLive on the current source. Timeouts and
 * errors move to another source and post play() on a main-looper handler, which is cleared before
 * each new post and in onRelease together with the EPG subscriptions and the TvBus session.
 * Left/right keys open the time-shift window filled from EPG, and a seek there replays the channel
 * shifted back in whole two-minute steps.
 */
package com.callara.vlive.live.impl

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.ArrayMap
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import com.callara.vlive.TvLiveModule
import com.callara.vlive.VliveModule
import com.callara.vlive.bean.PlayItem
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzUrl
import com.callara.vlive.bean.entity.realm.PlayLogHelper
import com.callara.vlive.contract.ILivePlayer
import com.callara.vlive.lib.R
import com.callara.vlive.live.player.ViewPlayer
import com.callara.vlive.model.EpgManager
import com.callara.vlive.presenter.PlayManager
import com.callara.vlive.ui.widget.ITarget
import com.callara.vlive.ui.widget.TimeShiftedWindow
import com.callara.vlive.utils.collector.CollectorHelper
import com.callara.vlive.view.TimelinePicker
import com.xyz.base.reporter.action.ReporterManager
import com.xyz.base.utils.L
import com.xyz.base.utils.LoopListIterator
import com.xyz.base.utils.toLoopListIterator
import com.xyz.module.auth.AuthModule
import com.xyz.module.helper.support.HelperSupport
import com.xyz.module.support.backdoor.BackdoorWindow
import com.xyz.module.tvbus.ReporterUtils
import com.xyz.module.tvbus.TvbusHelper
import io.reactivex.disposables.CompositeDisposable
import java.util.regex.Pattern

class EzLiveImpl(context: Context) : BaseLiveImpl<XyzChannel>(context), ITarget.Collector, TimeShiftedWindow.IPlaybackWindowTarget {

    private lateinit var badChannelLayout: LinearLayout
    private lateinit var stateView: View
    private lateinit var timeShiftedWindow: TimeShiftedWindow
    /**
     * Held in seconds: loadEpg multiplies it by 1000 to place the timeline cursor that far behind
     * the current time.
     */
    private var timeshiftOffset: Long = 0
    private val disposables = CompositeDisposable()
    /**
     * Makes the started-play log and the channel-request report run only on the first prepared
     * event of this instance.
     */
    var isFirstPlay = true
    /**
     * Retry runnables are posted here, and removeCallbacksAndMessages(null) drops every pending
     * one, so at most one retry is queued at a time.
     */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Keyed by the player's name, this holds the TvBus source URL that last produced a playable
     * stream for that player.
     */
    private val lastUrls: MutableMap<String, String> = ArrayMap()

    override fun getPriority(): Int {
        return Int.MAX_VALUE
    }

    /**
     * The base class is prepared first, so the view and player used below are already set when the
     * overlay and listeners are attached.
     */
    override fun prepare(viewPlayer: ViewPlayer, view: ILivePlayer.IView, data: XyzChannel, vararg args: Any) {
        super.prepare(viewPlayer, view, data, *args)

        L.info("EzLiveImpl init")
        onPlayStateChanged(0)
        val stateView = LayoutInflater.from(context).inflate(R.layout.layout_live_info, view.playerContainer, false)
        // Hides the state icon, so the bad-channel layout is the part of the overlay this class
        // toggles.
        stateView.findViewById<AppCompatImageView>(R.id.iv_state)?.visibility = View.GONE
        badChannelLayout = stateView.findViewById(R.id.ll_bad_channel)
        this.stateView = stateView
        view.playerContainer.addView(stateView)
        // Added after the player surface and brought to front so the overlay draws above the
        // video.
        stateView.bringToFront()

        viewPlayer.setOnPreparedListener {
            view.showLoading(false)
            view.setMuted(true)
            CollectorHelper.lastPlayLog.markPrepareCompleted()
            if (isFirstPlay) {
                PlayLogHelper.calcuStarted(context, channel)
                ReporterManager.resetChannelTime()
                ReporterManager.startChannelRequest(reportAppType, channel.tvNo)
                isFirstPlay = false
            }
        }
        // Registered as a collector target here, and onRelease removes it again.
        view.addTargets(this)

        // The window calls back into onSeekRequested on this object when the user picks a time.
        timeShiftedWindow = TimeShiftedWindow(this)
        timeShiftedWindow.setDismissKeyCodes(KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_SEARCH)
        // Dismissing with search or voice-assist shows the loading indicator again.
        timeShiftedWindow.setOnKeyDismissListener {
            if (it == KeyEvent.KEYCODE_SEARCH || it == KeyEvent.KEYCODE_VOICE_ASSIST) {
                view.showLoading()
            }
        }
        timeShiftedWindow.setInteractive(true)

    }

    private fun doLive(data: XyzChannel, isRetryPlay: Boolean) {
        // When the iterator has no current entry yet, next() selects one. Otherwise the same
        // source is retried, because the timeout and error paths advance the iterator before
        // calling play().
        val currentUrl = if (urlIterator?.current() == null) {
            urlIterator?.next()
        } else {
            urlIterator?.current()
        }
        currentUrl?.url?.apply { PlayLogHelper.host(context, this) }
        when (currentUrl?.type) {
            1 -> {
                val item = PlayItem()
                item.title = data.name
                item.initialPosition = 0
                item.sources = listOf(PlayItem.Source("${currentUrl.url}?token=${AuthModule.loginResult?.ezToken}"))
                viewPlayer?.play(item)
            }
            2 -> {
                val startTime = System.currentTimeMillis()
                TvbusHelper.startPlay(currentUrl.url, 10000, { url, status ->
                    L.debug("Run on UI thread: ${Looper.getMainLooper() == Looper.myLooper()}")
                    // Which status counts as ready depends on the use_hls_tvbus_url flag: when it
                    // is true only status 0 plays, and when it is false only status 1 plays. Every
                    // other status is ignored.
                    if ((status == 0 && context.resources.getBoolean(R.bool.use_hls_tvbus_url)) ||
                            (status == 1 && !context.resources.getBoolean(R.bool.use_hls_tvbus_url))) {
                        val successTime = System.currentTimeMillis()
                        val item = PlayItem()
                        item.title = data.name
                        item.initialPosition = 0
                        item.sources = listOf(PlayItem.Source(url))
                        viewPlayer?.play(item)
                        // On a retry, the channel timer is not reset, so the reported time covers
                        // the whole series of attempts.
                        if (!isRetryPlay) {
                            ReporterManager.resetChannelTime()
                            ReporterManager.startChannelRequest(reportAppType, data.tvNo)
                        }
                        // The open latency is measured from just before startPlay, so it includes
                        // the TvBus connection time.
                        ReporterUtils.reportChannelOpen(context, data.tvNo, successTime - startTime)
                        viewPlayer?.name?.let {
                            lastUrls[it] = currentUrl.url
                        }
                    }
                }, {
                    // A timeout is ignored once the stream is playing. When viewPlayer is null the
                    // comparison is null == false, which is false, so nothing happens either.
                    if (!isReleased && viewPlayer?.isPlaying == false) {
                        BackdoorWindow.sendMessage(view, "TvBus播放超时")
                        val errorTime = System.currentTimeMillis()
                        PlayLogHelper.calcuTvBusError(context.applicationContext, data, 10000, 0, parseHost(currentUrl.url))
                        ReporterUtils.reportChannelClose(context, data.tvNo, errorTime - startTime)
                        // hasNext is read before advancing. If more sources follow, the retry
                        // waits 1 s; after the last one it waits 10 s. For example, with 3 URLs at
                        // position 3, hasNext is false and the delay is 10000 ms.
                        val hasNext = urlIterator?.hasNext() == true
                        val delayTime = if (hasNext) 1 * 1000L else 10L * 1000L
                        urlIterator?.let { advanceUrl(it) }
                        if (!hasNext) {
                            BackdoorWindow.sendMessage(view, "已重试所有源，${delayTime}ms 后开始下一轮重试")
                        }
                        handler.removeCallbacksAndMessages(null)
                        handler.postDelayed(object : Runnable {
                            override fun run() {
                                PlayLogHelper.calcusleepTime(context.applicationContext, data, 1 * 1000L)
                                play()
                            }
                        }, delayTime)
                    }
                }, { i: Int, j: Int ->
                    if (!isReleased) {
                        PlayLogHelper.calcuTvBusError(context.applicationContext, data, i, j, parseHost(currentUrl.url))
                        BackdoorWindow.sendMessage(view, "TvBus播放错误[${i}]-$j")
                        val hasNext = urlIterator?.hasNext() == true
                        val retryDelay = if (hasNext) 1 * 1000L else 10L * 1000L
                        var delayTime = 10L * 1000L
                        // Only -104 leaves the iterator on the current source. Every other code
                        // moves on and uses the 1 s or 10 s delay. Without an iterator, canRetry
                        // is false and no retry is posted.
                        val canRetry = when (i) {
                            // Keeps the current source and resumes after the default delay
                            -104 -> {
                                view.showLoading(true, String.format("%s%s", context.getString(R.string.trying_to_resume_live), " (IOF)"))
                                stopBufferCheck()
                                stopSpeedCheck()
                                true
                            }
                            -113 -> {
                                delayTime = retryDelay
                                urlIterator?.let { advanceUrl(it) } ?: false
                            }
                            else -> {
                                delayTime = retryDelay
                                urlIterator?.let { advanceUrl(it) } ?: false
                            }
                        }
                        if (canRetry) {
                            if (!hasNext) {
                                BackdoorWindow.sendMessage(view, "已重试所有源，${delayTime}ms 后开始下一轮重试")
                            }
                            handler.removeCallbacksAndMessages(null)
                            handler.postDelayed(object : Runnable {
                                override fun run() {
                                    PlayLogHelper.calcusleepTime(context.applicationContext, data, 1 * 1000L)
                                    play()
                                }
                            }, delayTime)
                        }
                    }
                })
            }
        }
        // For TvBus sources this runs before any callback, so it shows the source being tried, not
        // the outcome.
        BackdoorWindow.sendMessage(view, "${data.name} - ${urlIterator?.position()}/${urlIterator?.count()} - ${urlIterator?.current()?.url}")
        PlayLogHelper.track(context, "开始加载", 10, data.tvNo)
        L.info("trackList 开始加载")
    }

    private fun parseHost(url: String): String {
        var host = url
        try {
            val m = Pattern.compile(".+?://([^/]+)/?.*")
            val matcher = m.matcher(host)
            if (matcher.matches()) {
                matcher.group(1)?.let { host = it }
            }
        } catch (e: Exception) {
            L.warn("getHost err >>> $e, $host")
        }
        return host
    }

    /**
     * Returns true in every case, so callers can use the result directly as canRetry.
     */
    private fun advanceUrl(iterator: LoopListIterator<XyzUrl>): Boolean {
        iterator.next()
        return true
    }

    override fun addCollector(collector: ITarget.Collector) {
        view?.addTargets(collector)
    }

    override fun removeCollector(collector: ITarget.Collector) {
        view?.removeTargets(collector)
    }

    /**
     * The bad-channel overlay is hidden before each attempt, including retries.
     */
    override fun startPlay(channel: XyzChannel, isRetryPlay: Boolean, vararg ext: Any) {
        setBadChannelVisible(false)
        doLive(channel, isRetryPlay)
    }

    private fun setBadChannelVisible(visible: Boolean) {
        badChannelLayout?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The window opens as soon as subscription starts, showing a placeholder 24-hour segment that
     * ends now. The cursor sits timeshiftOffset seconds back, so an offset of 300 puts it 5
     * minutes before now. Success or error both clear loading, and onRelease disposes each
     * subscription added here.
     */
    private fun loadEpg() {
        val disposable = EpgManager.getPrograms(channel, context)
                .doOnSubscribe {
                    val currentTime = System.currentTimeMillis()
                    timeShiftedWindow.setLoading(true)
                    val initialSegment = TimelinePicker.Segment().apply {
                        startTime = currentTime - 24 * 60 * 60 * 1000
                        endTime = currentTime
                        label = channel.name
                    }
                    timeShiftedWindow.setSegments(listOf(initialSegment))
                    timeShiftedWindow.seekToTime(currentTime - timeshiftOffset * 1000)
                    timeShiftedWindow.showAndScheduleDismiss()
                }
                .subscribe({ programs ->
                    val segments = ArrayList<TimelinePicker.Segment>()
                    programs.forEach {
                        val segment = TimelinePicker.Segment().apply {
                            label = it.name
                            startTime = it.startTime
                            endTime = it.endTime
                            tag = it
                        }
                        segments.add(segment)
                    }
                    // An empty program list keeps the 24-hour placeholder in place.
                    if (segments.isNotEmpty()) {
                        timeShiftedWindow.setSegments(segments)
                    }
                    timeShiftedWindow.setLoading(false)
                }, {
                    timeShiftedWindow.setLoading(false)
                })
        disposables.add(disposable)
    }

    /**
     * Only ACTION_DOWN left/right presses are consumed, and only when the channel allows playback
     * and time-shift is enabled. Every other event returns false.
     */
    override fun onKeyEvent(event: KeyEvent): Boolean {
        var consume = false
        if (channel.canPlayback) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                when (event.keyCode) {
                    KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                        if (VliveModule.timeshift) {
                            consume = true
                            loadEpg()
                        }
                    }
                }
            }
        }
        return consume
    }

    /**
     * For flag 0 with arg -2, it advances to the next source. For flag -1, it rebuilds the
     * iterator from the channel's URLs. For any other flag it advances only for non-TvBus sources,
     * since the TvBus timeout and error callbacks already advance on their own.
     */
    override fun onRetry(flag: Int, arg: Int, args: Array<Any>) {
        L.info("flag is $flag")
        when (flag) {
            0 -> {
                when (arg) {
                    -2 -> {
                        urlIterator?.next()
                    }
                }
            }
            -1 -> {
                urlIterator = channel.urls.toLoopListIterator()
            }
            else -> {
                val currentUrl = urlIterator?.current()
                if (currentUrl?.type != 2) {
                    urlIterator?.next()
                }
            }
        }
    }

    /**
     * Removing pending handler callbacks here stops a queued retry from calling play() after
     * release.
     */
    override fun onRelease() {
        view.removeTargets(this)
        view.playerContainer.removeView(stateView)
        handler.removeCallbacksAndMessages(null)
        disposables.clear()
        TvbusHelper.stopPlay()
    }

    /**
     * The offset is in seconds and rounded down to a multiple of 120. For example, a point 450 s
     * ago gives 450/120*120 = 360. Points less than 120 s back, or in the future, give 0 or less
     * and are ignored.
     */
    override fun onSeekRequested(segment: TimelinePicker.Segment?, millis: Long) {
        val offset = (System.currentTimeMillis() - millis) / 1000
        // Offsets are aligned to 2-minute steps
        val step = 120L
        val realOffset = offset / step * step
        if (realOffset > 0) {
            PlayManager.play(XyzChannel.setTimeshift(channel, true, realOffset))
        }
    }

    /**
     * Built from the project id, the channel number and the current source URL, with an empty
     * string used when there is no current source.
     */
    override val tag: String
        get() {
            val cid = urlIterator?.current()
            return HelperSupport.buildLiveKey(TvLiveModule.getProjectId(), channel.tvNo, cid?.url
                    ?: "")
        }

    /**
     * This is the same container that holds the status overlay added in prepare.
     */
    override val parentView: View
        get() = view.playerContainer

}
