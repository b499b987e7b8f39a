/*
 * Plays a channel as a rolling schedule of programs. startPlay fetches the channel's program list,
 * picks the one on air (or else the first) and starts it at the offset already elapsed.
 * playProgram hands the program's first source to the player and wires listeners: on completion it
 * chains to the next program, and near the end it preloads the next program's sources.
 * currentProgram is shared between these listeners: a successful preload sets it, completion
 * prefers it over program.next, and completion and prepare both clear it. prepare must run before
 * any play or release, because it creates the overlay that the bad-channel panel and onRelease
 * use.
 */
package com.callara.vlive.live.impl

import android.content.Context
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.callara.vlive.TvLiveModule
import com.callara.vlive.VliveModule
import com.callara.vlive.bean.PlayItem
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.bean.entity.realm.PlayLogHelper
import com.callara.vlive.contract.ILivePlayer
import com.callara.vlive.lib.R
import com.callara.vlive.live.player.AlbumPlayerHelper
import com.callara.vlive.live.player.ViewPlayer
import com.callara.vlive.model.EpgManager
import com.xyz.base.app.collect.CompositeExReporter
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.service.svc.BadResponseException
import com.xyz.base.service.vod.DispatchResultCacheRx
import com.xyz.base.utils.L
import com.xyz.module.helper.support.HelperSupport
import com.xyz.module.support.backdoor.BackdoorWindow

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.text.SimpleDateFormat
import java.util.Date

import kotlin.math.max

class VLiveImpl(context: Context) : BaseLiveImpl<XyzChannel>(context) {
    /**
     * State overlay inflated in prepare; lateinit, so touching it or llBadChannel before prepare
     * throws.
     */
    private lateinit var vState: View
    private lateinit var llBadChannel: LinearLayout
    /**
     * Set only in startPlay, so tag keeps the first program's id while later programs are chained.
     */
    private var programId = 0
    private var playDisposable: Disposable? = null
    /**
     * Program whose sources were preloaded; null means no preload has succeeded since the last
     * prepare or completion.
     */
    private var currentProgram: XyzProgram? = null
    private val handler = Handler()
    private var infoView: View? = null

    override fun startPlay(channel: XyzChannel, isRetry: Boolean, vararg ext: Any) {
        setBadChannelVisible(false)
        // 当前频道在线的回看视频
        playDisposable?.dispose()
        playDisposable = EpgManager.getPrograms(channel, context)
            .compose(RxHelper.defaultSchedulers())
            .subscribe({ programs ->
                val program = programs.firstOrNull { it.isOnLive } ?: programs.first()
                val now = System.currentTimeMillis()
                L.logLine(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>轮播>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
                L.logFormat("当前影片：%s", program.name ?: "")
                L.logFormat("开    始：%s", SimpleDateFormat.getTimeInstance().format(Date(program.startTime)))
                L.logFormat("当    前：%s", SimpleDateFormat.getTimeInstance().format(Date(now)))
                L.logFormat("结    束：%s", SimpleDateFormat.getTimeInstance().format(Date(program.endTime)))
                L.logLine("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<")
                programId = program.id
                playProgram(program, max(now - program.startTime, 0), isRetry)
            }, { throwable ->
                throwable.printStackTrace()
                CompositeExReporter.report(throwable)
                view.showLoading(false)
                view.showTitle(context.getString(R.string.can_not_play_this_channel))
                // Error record with both ids as -1 and the failure message, because no program was
                // resolved.
                val playName = "-1|-1|${throwable.message}"
                PlayLogHelper.calcuMediaErrorTime(context.applicationContext, channel, playName)
            })
    }

    private fun playProgram(program: XyzProgram, initialPosition: Long, isRetry: Boolean) {
        L.log("playProgram")

        val playItem = PlayItem()
        val sources = program.urls.map { PlayItem.Source(it.url) }
        playItem.sources = sources
        playItem.initialPosition = initialPosition
        playItem.title = program.name

        // Listeners are replaced on every call, so they always capture the program currently
        // playing.
        viewPlayer.setOnCompletedListener {
            // A preloaded program takes precedence over the schedule's next link.
            val nextProgram = currentProgram ?: program.next
            L.log("Next program to play >>> $nextProgram")
            if (nextProgram != null) {
                playProgram(nextProgram, 0, isRetry)
            } else {
                // With nothing to chain to, playback falls back to the base play with the same
                // retry flag.
                play(isRetry)
            }
            currentProgram = null
        }
        viewPlayer.setOnPreparedListener {
            AlbumPlayerHelper.onPrepareEnd()
            preparedListener?.onPrepared(it)
            currentProgram = null
        }
        viewPlayer.setOnPositionChangedListener { position, durationMillis ->
            if (durationMillis - position <= 30000 && currentProgram == null) {
                loadProgramSources(program.next, initialPosition)
            }
        }

        // A program without sources can't play, as when the lookup fails.
        val playUrl = playItem.primarySource?.url ?: return run {
            view.showLoading(false)
            view.showTitle(context.getString(R.string.can_not_play_this_channel))
        }
        PlayLogHelper.host(context, playUrl)
        // The callback receives the playback failure.
        viewPlayer.play(playItem) {
            // On the last program there is nothing to skip to, so buffering and speed checks stop
            // and the bad-channel panel is shown.
            if (program.next == null) {
                stopBufferCheck()
                stopSpeedCheck()
                view.showLoading(false)
                setBadChannelVisible(true)
                return@play
            } else {
                if (it is BadResponseException) {
                    // Only this response code skips ahead to the next program; other errors on
                    // non-final programs fall through to onPrepareStart.
                    if (it.retCode == "E000001") {
                        setBadChannelVisible(false)
                        playProgram(program.next!!, initialPosition, isRetry)
                    }
                }
            }
            AlbumPlayerHelper.onPrepareStart()
        }
        // Records the start of loading for this channel number.
        PlayLogHelper.track(context, "开始加载", 10, channel.tvNo)
        BackdoorWindow.sendFormatted(view, "%s - %s", playItem.title, playUrl)
    }

    /**
     * Holds preload requests so onRelease can cancel them together.
     */
    private val mCompositeDisposable by lazy { CompositeDisposable() }

    /**
     * Resolves the program's first url through the dispatch cache, preloads the first result, and
     * only then records the program for completion to use. Passing a null program or one without a
     * url ends the work silently.
     */
    private fun loadProgramSources(program: XyzProgram?, initialPosition: Long) {
        val playItem = PlayItem()
        val sources = program?.urls?.map { PlayItem.Source(it.url) }
        playItem.sources = sources
        playItem.initialPosition = initialPosition
        playItem.title = program?.name

        val playUrl = playItem.primarySource?.url ?: return
        val single = DispatchResultCacheRx.rxDispatchResult(playUrl)
            .compose(RxHelper.defaultSchedulers())
            .subscribe({
                AlbumPlayerHelper.preload(it.first(), 0, VliveModule.preloadTs)
                currentProgram = program
            }, {
                if (it is BadResponseException) {
                    if (it.retCode == "E000001") {
                        // On this code it tries the following program instead, walking the
                        // schedule until one resolves or the chain ends.
                        loadProgramSources(program?.next, initialPosition)
                    }
                }
            })
        mCompositeDisposable.add(single)
    }

    override fun setMuted(muted: Boolean) {
        super.setMuted(muted)
        // Muting tears down the lookups, preloads and info view through onRelease.
        onRelease()
    }

    private fun setBadChannelVisible(visible: Boolean) {
        llBadChannel.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Speed checks stay off for this player.
     */
    override val isSpeedCheckEnabled: Boolean
        get() = false

    /**
     * Key combines project, channel number, program id and player name.
     */
    override val tag: String
        get() = HelperSupport.buildVliveKey(
            TvLiveModule.getProjectId(),
            channel.tvNo,
            programId,
            viewPlayer.name
        )

    override fun onRelease() {
        setBadChannelVisible(false)
        playDisposable?.dispose()
        // clear cancels the preloads but leaves the container usable for later ones.
        mCompositeDisposable.clear()
        view.playerContainer.removeView(infoView)
        // Only a real release drops the state overlay; muting keeps it for the resumed screen.
        if (isReleased) view.playerContainer.removeView(vState)
        // Null drops every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Inflates the live-info overlay with its state icon hidden, keeps its bad-channel panel and
     * adds it on top of the player.
     */
    override fun prepare(viewPlayer: ViewPlayer, view: ILivePlayer.IView, channel: XyzChannel, vararg ext: Any) {
        super.prepare(viewPlayer, view, channel, *ext)

        val playerContainer = view.playerContainer
        val infoView = LayoutInflater.from(context).inflate(R.layout.layout_live_info, playerContainer, false)

        val ivState = infoView.findViewById<AppCompatImageView>(R.id.iv_state)
        ivState?.visibility = View.GONE
        llBadChannel = infoView.findViewById(R.id.ll_bad_channel)
        vState = infoView
        playerContainer.addView(vState)
        vState.bringToFront()
    }

    override fun onBufferingEnd() {
        super.onBufferingEnd()
        AlbumPlayerHelper.onBufferingEnd()
    }

    override fun onBufferingStart() {
        super.onBufferingStart()
        AlbumPlayerHelper.onBufferingStart()
    }

    /**
     * Inflates the vlive info view once, re-adds it if onRelease removed it, and refreshes the
     * channel name and the title of the current item on each render start.
     */
    override fun onRenderingStart() {
        super.onRenderingStart()

        val playerContainer = view.playerContainer
        var infoView = infoView
        if (infoView == null) {
            infoView = LayoutInflater.from(context).inflate(R.layout.layout_vlive_info, playerContainer, false)
            this@VLiveImpl.infoView = infoView
        }
        // Guard keeps repeated render starts from adding the same view twice.
        if (playerContainer.indexOfChild(infoView) < 0) {
            playerContainer.addView(infoView)
            infoView.bringToFront()
        }
        infoView.findViewById<TextView>(R.id.tv_vlive_channel_name)?.text = channel.name
        infoView.findViewById<TextView>(R.id.vtv_play_name)?.text = viewPlayer.playItem?.title
    }
}
