/*
 * Coordinates channel playback for one attached player and root view. A caller attaches a Worker
 * and view, then calls play or tryPlay. tryPlay filters programs by their owner's type, playback
 * support and air time. doChannelPlay then either plays at once through the Worker or first shows
 * a password window whose action plays later. Each play that goes ahead makes that channel
 * current, which tells registered listeners the previous and new channel; release detaches the
 * view and drops pending work.
 */
package com.callara.vlive.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.annotation.MainThread
import com.callara.vlive.VliveModule
import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.lib.R
import com.callara.vlive.ui.widget.ChannelPasswordWindow1
import com.callara.vlive.ui.widget.ChannelPasswordWindow2
import com.callara.vlive.ui.widget.IChannelPasswordWindow
import com.xyz.base.utils.L
import com.xyz.module.support.toast.Toasty
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.Collections

/**
 *   @desc    :  播放管理
 */
@SuppressLint("StaticFieldLeak")
object PlayManager : IChannelPasswordWindow.Target {

    //播放器
    private lateinit var worker: Worker

    //主view
    private var root: View? = null

    //当前的channel
    private var currentChannel: XyzChannel? = null

    /**
     * Holds the subscription of the latest play call, so a newer call can cancel an older one that
     * is still waiting, for example on a password prompt.
     */
    private var playDisposable: Disposable? = null

    private val handlerLazy = lazy { Handler(Looper.getMainLooper()) }

    //输密码的窗口
    private val channelPasswordWindowLazy = lazy<IChannelPasswordWindow> {
        // The window type is chosen on first use and kept, so changing
        // VliveModule.simplePasswordWindow later has no effect here.
        if (VliveModule.simplePasswordWindow) {
            ChannelPasswordWindow1(this)
        } else {
            ChannelPasswordWindow2(this)
        }
    }


    //存已经输过的密码
    private val passwordEnteredLazy = lazy { Collections.synchronizedSet(mutableSetOf<String>()) }

    //channel改变的监听事件
    private val mChannelPlayingChangedListenersLazy =
        lazy { arrayListOf<ChannelPlayingChangedListener>() }

    /**
     * Resets the current channel to null, which notifies listeners only if a channel was set
     * before.
     */
    fun attach(worker: Worker, root: View) {
        this.worker = worker
        this.root = root
        setCurrentChannel(null)
    }

    /**
     * Returns false when there is no current channel or it has no category, so a category never
     * matches by both being null.
     */
    fun isCurrentCategory(category: ChannelCategory): Boolean {
        return currentChannel?.channelCategory != null && category == currentChannel?.channelCategory
    }

    /**
     * Compares by rawId, so a different object with the same rawId counts as current.
     */
    fun isCurrentChannel(xyzChannel: XyzChannel): Boolean {
        return xyzChannel.rawId == currentChannel?.rawId
    }

    fun stopChannel(channel: XyzChannel) {
        worker.stop(channel)
    }

    fun isChannelPlaying(channel: XyzChannel) = worker.isPlaying(channel)

    /**
     * Returns a one-item Flowable. Unplayable channels yield false. A program plays when its owner
     * has type 1, or type 0 with playback support and the program live or already started. Type 0
     * without playback support, or a program not yet started, shows a toast and yields false.
     * Non-program channels go straight to doChannelPlay.
     */
    @MainThread
    fun tryPlay(xyzChannel: XyzChannel, vararg ext: Any): Flowable<Boolean> {
        L.info("Try to play channel >>> ${xyzChannel.name}")
        if (!xyzChannel.isPlayable) {
            L.warn("Channel is not playable, return false")
            L.trace(0)
            return Flowable.just(false)
        }
        if (xyzChannel is XyzProgram) {
            // A program with a null owner throws here.
            val owner = xyzChannel.owner!!
            L.debug("${xyzChannel.name} is XyzProgram, owner >>> ${owner.name}")
            if (owner.type == 1
                || (owner.type == 0 && owner.canPlayback && (xyzChannel.isOnLive || xyzChannel.isBeforeNow))
            ) {
                L.trace(1)
                return doChannelPlay(xyzChannel, *ext)
            }
            if (owner.type == 0 && !owner.canPlayback) {
                Toasty.normal(context, context.getString(R.string.not_support_playback_yet), Toast.LENGTH_SHORT).show()
                L.trace(2)
                return Flowable.just(false)
            }
            if (owner.type == 0 && owner.canPlayback && xyzChannel.isAfterNow) {
                Toasty.normal(context, context.getString(R.string.program_not_start_yet), Toast.LENGTH_SHORT).show()
                L.trace(3)
                return Flowable.just(false)
            }
            // Reached by owner types other than 0 and 1, and by type 0 programs that match none of
            // the time checks above. These play only if isInDays(-3) holds.
            if (!xyzChannel.isInDays(-3)) {
                L.trace(4)
                return Flowable.just(false)
            }
            L.trace(5)
            return doChannelPlay(xyzChannel, *ext)
        }
        L.trace(6)
        return doChannelPlay(xyzChannel, *ext)
    }

    /**
     * Disposing the previous subscription first means only the latest call's callback is invoked.
     * flatMap defers tryPlay until subscription.
     */
    @MainThread
    fun play(xyzChannel: XyzChannel, callback: Callback? = null, vararg ext: Any) {
        playDisposable?.dispose()
        playDisposable = Flowable.just(0).flatMap {
            tryPlay(xyzChannel, *ext)
        }.subscribe {
            callback?.onResult(it)
        }
    }

    /**
     * Ignores a listener already registered, so each listener is notified once per change.
     */
    fun addChannelPlayingChangedListener(channelPlayingChangedListener: ChannelPlayingChangedListener) {
        if (!mChannelPlayingChangedListeners.contains(channelPlayingChangedListener)) {
            mChannelPlayingChangedListeners.add(channelPlayingChangedListener)
        }
    }

    /**
     * Until attach runs again, context and parentView throw because root is null.
     */
    fun release() {
        root = null
        // Also drops any error toast still queued by doChannelPlay.
        handler.removeCallbacksAndMessages(null)
        this.playDisposable?.dispose()
    }

    /**
     * Listeners fire only when the new value differs by equals, and receive the value captured
     * before the swap.
     */
    fun setCurrentChannel(channel: XyzChannel?) {
        if (currentChannel != channel) {
            val previous = currentChannel
            currentChannel = channel
            mChannelPlayingChangedListeners.forEach {
                it.onChannelChanged(previous, channel)
            }
        }
    }

    fun getCurrentChannel(): XyzChannel? = currentChannel

    fun removeChannelPlayingChangedListener(channelPlayingChangedListener: ChannelPlayingChangedListener) {
        mChannelPlayingChangedListeners.remove(channelPlayingChangedListener)
    }

    private fun doChannelPlay(channel: XyzChannel, vararg ext: Any): Flowable<Boolean> {
        // Playing the current channel again is refused with false before any password check.
        if (channel == currentChannel) {
            L.warn("Channel is same to current >>> ${channel.name}, $currentChannel")
            L.trace(0)
            return Flowable.just(false)
        }
        return Flowable.create<Boolean>({ emitter ->
            if (channel.channelPassword.isNotEmpty() && !passwordEntered.contains(channel.channelPassword)) {
                L.info("xyzChannel.channelPassword is required")
                channelPasswordWindow.onPasswordInput(channel.channelPassword)
                // The Flowable stays open until the user confirms. It then emits true without
                // looking at worker.play's result.
                channelPasswordWindow.setPasswordAction {
                    passwordEntered.add(channel.channelPassword)
                    worker.play(channel, *ext)
                    setCurrentChannel(channel)
                    L.trace(0)
                    emitter.onNext(true)
                    emitter.onComplete()
                }
            } else {
                // Emits the Worker's own result, and the channel becomes current whatever that
                // result is.
                val play = worker.play(channel, *ext)
                setCurrentChannel(channel)
                L.trace(0)
                emitter.onNext(play)
                emitter.onComplete()
            }
            L.trace(0)
        }, BackpressureStrategy.BUFFER)
            .onErrorReturn {
                it.printStackTrace()
                handler.post {
                    Toasty.error(
                        context,
                        "Play channel(${channel.name}) err\n${it.message}",
                        Toast.LENGTH_LONG
                    ).show()
                }
                false
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(AndroidSchedulers.mainThread())
    }

    fun clearChannel(channel: XyzChannel) {
        worker.clear2(channel)
    }

    /**
     * Throws while no view is attached, which parentView and context both rely on.
     */
    override val parentView: View
        get() = root!!

    override val context: Context
        get() = root!!.context

    private val passwordEntered: MutableSet<String> by passwordEnteredLazy

    private val channelPasswordWindow by channelPasswordWindowLazy

    private val mChannelPlayingChangedListeners by mChannelPlayingChangedListenersLazy

    private val handler by handlerLazy

    interface Callback {
        fun onResult(state: Boolean)
    }

    interface ChannelPlayingChangedListener {
        fun onChannelChanged(previous: XyzChannel?, current: XyzChannel?)
    }


    /**
     * The player that PlayManager delegates to. The result of play is passed straight through as
     * the outcome of a play with no password prompt.
     */
    interface Worker {
        fun clear2(channel: XyzChannel)
        fun isPlaying(channel: XyzChannel): Boolean
        fun play(channel: XyzChannel, vararg ext: Any): Boolean
        fun stop(channel: XyzChannel)
    }
}
