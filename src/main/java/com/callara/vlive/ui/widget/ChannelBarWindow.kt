/*
 * Shows a bottom popup channel bar for a TV-style player. Up/down D-pad presses step a
 * ChannelIterator over the loaded channel data and redraw the current channel and its neighbours.
 * On key release the bar loads the logo and programme-guide text and schedules playback of the
 * selected channel. The shared state is the iterator, a single-thread scheduler for the delayed
 * play task, and the current EPG subscription, and onRelease cancels the task, the subscription
 * and the scheduler. setChannelData must come first, because showContent does nothing while the
 * iterator is empty.
 */
package com.callara.vlive.ui.widget

import android.annotation.SuppressLint
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.callara.vlive.VliveModule
import com.callara.vlive.base.BaseWindow
import com.callara.vlive.bean.ChannelData
import com.callara.vlive.bean.ChannelIterator
import com.callara.vlive.bean.TimeshiftChannel
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.lib.R
import com.callara.vlive.model.EpgManager
import com.callara.vlive.presenter.PlayManager
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.utils.L

import io.reactivex.disposables.Disposable

import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

@SuppressLint("SimpleDateFormat", "SetTextI18n")
class ChannelBarWindow(target: ITarget) : BaseWindow<ChannelBarWindow.ITarget>(target, R.layout.layout_channel_bar_window) {
    /**
     * On first access this view is marked selected, which lets a marquee-style ellipsize scroll if
     * the layout uses one.
     */
    private val mCurrentSelectedChannel: TextView by lazy { contentView.findViewById<TextView>(R.id.tv_current_selected_channel).also { it.isSelected = true } }
    private val mLastSelectedChannel: TextView by lazy { contentView.findViewById<TextView>(R.id.tv_last_selected_channel) }
    private val mNextSelectedChannel: TextView by lazy { contentView.findViewById<TextView>(R.id.tv_next_selected_channel) }
    private val mCurrentSelectedChannelNo: TextView by lazy { contentView.findViewById<TextView>(R.id.tv_current_selected_channel_no) }
    private val mLastSelectedChannelNo: TextView by lazy { contentView.findViewById<TextView>(R.id.tv_last_selected_channel_no) }
    private val mNextSelectedChannelNo: TextView by lazy { contentView.findViewById<TextView>(R.id.tv_next_selected_channel_no) }
    private val mTvStartNo: TextView by lazy { contentView.findViewById<TextView>(R.id.tv_start_no) }
    private val mTvEndNo: TextView by lazy { contentView.findViewById<TextView>(R.id.tv_end_no) }
    private val mIvChannelIcon: AppCompatImageView by lazy { contentView.findViewById<AppCompatImageView>(R.id.iv_channel_icon) }
    private val mTvProgramDesc: AppCompatTextView by lazy { contentView.findViewById<AppCompatTextView>(R.id.tv_channel_desc) }
    private val mTvNowProgram: AppCompatTextView by lazy { contentView.findViewById<AppCompatTextView>(R.id.tv_now_program) }
    private val mTvNextProgram: AppCompatTextView by lazy { contentView.findViewById<AppCompatTextView>(R.id.tv_next_program) }
    private val mTvNetSpeed: AppCompatTextView by lazy { contentView.findViewById<AppCompatTextView>(R.id.tv_net_speed) }
    private val mTvProgramDuration: AppCompatTextView by lazy { contentView.findViewById<AppCompatTextView>(R.id.tv_program_duration) }
    private val mTvTime: AppCompatTextView by lazy { contentView.findViewById<AppCompatTextView>(R.id.tv_time) }

    /**
     * Starts on empty data so the field is never null; showContent keeps the bar hidden until
     * setChannelData supplies real channels.
     */
    private var channelIterator: ChannelIterator = ChannelData.EMPTY.let { ChannelIterator(it) }

    /**
     * 10000 ms, i.e. 10 seconds.
     */
    override fun getAutoDismissDelay() = 10000L
    override fun getPriority() = 1

    /**
     * True while a key is auto-repeating; dismiss() is ignored then, so the bar stays up during
     * fast scrolling.
     */
    private var repeating = false

    /**
     * Holds the delayed play task scheduled on key release; every key event cancels it first, so
     * only the channel still selected 300 ms after the last release is played.
     */
    private var hideTask: ScheduledFuture<*>? = null

    /**
     * "hh" is a 12-hour clock with no AM/PM marker, so 13:05 is shown as 01:05.
     */
    private val timeFormatter by lazy { SimpleDateFormat("hh:mm") }

    private val mExecutorService: ScheduledExecutorService by lazy { Executors.newSingleThreadScheduledExecutor() }

    private var epgDisposable: Disposable? = null

    interface ITarget : com.callara.vlive.ui.widget.ITarget {

    }

    init {
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        // The popup does not take focus, so keys reach it only through onKeyEvent.
        isFocusable = false
        animationStyle = R.style.bibo
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        L.t(ev)
        // Touches are only logged; returning false leaves them unhandled here.
        return false
    }

    /**
     * The executor is shut down for good, so this window must not handle a key release afterwards,
     * because schedule on a shut-down executor is rejected.
     */
    override fun onRelease() {
        hideTask?.cancel(true)
        epgDisposable?.dispose()
        mExecutorService.shutdownNow()
    }

    private var keyHandlingEnabled = true

    override fun onKeyEvent(event: KeyEvent): Boolean {
        return if (keyHandlingEnabled) {
            handleDispatchKeyEvent(event)
        } else {
            false
        }
    }

    /**
     * ACTION_DOWN only moves the iterator and redraws the names; ACTION_UP loads logo and EPG and
     * schedules play. With reverseChannelBar false, DOWN moves to next and UP to previous; with it
     * true the two swap. Both actions of up/down are consumed, and other keys return false.
     */
    private fun handleDispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        // Auto-repeated downs have repeatCount > 0, while the final ACTION_UP has 0, which clears
        // the flag so dismissal works again.
        repeating = event.repeatCount > 0
        // This runs before the key code is checked, so any key, even an unhandled one, cancels a
        // pending play.
        hideTask?.cancel(true)
        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                showAndScheduleDismiss()
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && VliveModule.reverseChannelBar) {
                    channelIterator.previous()
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN){
                    channelIterator.next()
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP && VliveModule.reverseChannelBar) {
                    channelIterator.next()
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    channelIterator.previous()
                }
                // Skipped when the iterator has no current channel.
                channelIterator.current()?.run {
                    refreshNeighborChannels()
                }
            } else if (event.action == KeyEvent.ACTION_UP) {
                // Releasing a key again within 300 ms cancels this task at the next event, so
                // rapid presses play only the last channel.
                channelIterator.current()?.run {
                    updateChannelInfo(this)
                    // Play the selected channel shortly after the key is released
                    hideTask = mExecutorService.schedule(Runnable {
                        PlayManager.tryPlay(this).compose(RxHelper.defaultSchedulers()).subscribe()
                    }, 300, TimeUnit.MILLISECONDS)
                }
            }
            return true
        }
        return false
    }

    /**
     * Called from doOnSubscribe, so the placeholders appear as soon as the EPG request starts.
     */
    private fun showLoadingText() {
        mTvProgramDesc.text = context.getString(R.string.loading2)
        mTvNowProgram.text = context.getString(R.string.loading2)
        mTvNextProgram.text = context.getString(R.string.loading2)
        mTvProgramDuration.text = context.getString(R.string.loading2)
    }

    private fun showProgramInfo(program: XyzProgram?) {
        // Falls back from the programme description to the current channel's name, then to the
        // "none" text.
        mTvProgramDesc.text = program?.desc ?: channelIterator.current()?.name ?: context.getText(R.string.none)
        mTvNowProgram.text = program?.name ?: context.getText(R.string.none)
        mTvNextProgram.text = program?.next?.name ?: context.getText(R.string.none)
        // Times are epoch milliseconds; a programme from 13:00 to 13:30 shows as "01:00-01:30".
        mTvProgramDuration.text = if(program != null) "${timeFormatter.format(Date(program.startTime))}-${timeFormatter.format(Date(program.endTime))}" else context.getText(R.string.none)
    }

    /**
     * For an XyzProgram the logo comes from its owner channel. A programme is shown directly,
     * while a plain channel triggers an EPG lookup.
     */
    private fun updateChannelInfo(channel: XyzChannel) {
        try {
            Glide.with(context).clear(mIvChannelIcon)
            Glide.with(context)
                    .load(if ( channel is XyzProgram) {
                        channel.owner?.logo
                    } else {
                        channel.logo
                    })
                    .apply(RequestOptions().placeholder(R.drawable.drawable_ch_logo_placeholder).error(R.drawable.drawable_ch_logo_placeholder).diskCacheStrategy(DiskCacheStrategy.DATA)).override(context.resources.getDimension(R.dimen.px160).toInt())
                    .into(mIvChannelIcon)
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }

        if (channel is XyzProgram) {
            showProgramInfo(channel)
        } else {
            // Drops the previous request so a late result for an earlier channel cannot overwrite
            // this one.
            epgDisposable?.dispose()
            epgDisposable = EpgManager.getPrograms(channel, context)
                    .doOnSubscribe { showLoadingText() }
                    .subscribe({ entities ->
                        val p = entities.firstOrNull {
                            val now = System.currentTimeMillis()
                            it.startTime <= now && it.endTime >= now
                        }
                        showProgramInfo(p)
                    }, {
                        // A failed lookup is shown the same way as no current programme.
                        showProgramInfo(null)
                    })
        }
    }

    private fun refreshNeighborChannels() {
        channelIterator.current()?.run {
            mCurrentSelectedChannel.text = name
            mCurrentSelectedChannelNo.text = channelNo.toString()
        }
        if (!channelIterator.hasNext()) {
            // INVISIBLE rather than GONE keeps the row's space, so the current channel does not
            // shift at the list ends.
            mNextSelectedChannel.visibility = View.INVISIBLE
            mNextSelectedChannelNo.visibility = View.INVISIBLE
        } else {
            mNextSelectedChannel.visibility = View.VISIBLE
            mNextSelectedChannelNo.visibility = View.VISIBLE
            val next = channelIterator.next(false)
            mNextSelectedChannel.text = next?.name
            mNextSelectedChannelNo.text = next?.channelNo.toString()
        }

        if (!channelIterator.hasPrevious()) {
            mLastSelectedChannel.visibility = View.INVISIBLE
            mLastSelectedChannelNo.visibility = View.INVISIBLE
        } else {
            mLastSelectedChannel.visibility = View.VISIBLE
            mLastSelectedChannelNo.visibility = View.VISIBLE
            val previous = channelIterator.previous(false)
            mLastSelectedChannel.text = previous?.name
            mLastSelectedChannelNo.text = previous?.channelNo.toString()
        }
    }

    override fun showContent() {
        if (!channelIterator.isEmpty()) {
            // Anchored bottom-centre, lifted px24 above the parent's bottom edge.
            showAtLocation(target.parentView, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, target.context.resources.getDimension(R.dimen.px24).toInt())
        }
    }

    override fun dismiss() {
        // While a key is held, every dismissal, including the automatic one, is skipped.
        if (!repeating) {
            super.dismiss()
        }
    }

    fun onChannelClick(channel: XyzChannel) {
        L.t(channel)
    }

    fun onChannelFocus(channel: XyzChannel) {
        L.t(channel)
    }

    /**
     * Labels are not redrawn here; they update on the next key press or setChannel call.
     */
    fun setChannelData(channelData: ChannelData) {
        channelIterator = ChannelIterator(channelData)
    }

    /**
     * Does nothing for null or for the already current channel. Types 2 and 3 must be XyzProgram
     * and type 4 TimeshiftChannel, or the cast throws. These types sync the iterator to their
     * owning channel.
     */
    fun setChannel(channel: XyzChannel?) {
        if (channelIterator.current() != channel && channel != null) {
            channelIterator.sync(when(channel.type) {
                2, 3 -> (channel as XyzProgram).owner
                4 -> (channel as TimeshiftChannel).channel
                else -> channel
            })
            refreshNeighborChannels()
            // Gets the original argument, so a programme shows its own guide info while the
            // iterator sits on its owner channel.
            updateChannelInfo(channel)
            // Only restarts the bar when it is already visible; a hidden bar is not popped up.
            if (isShowing) {
                showAndScheduleDismiss()
            }
        }
    }

    companion object
}
