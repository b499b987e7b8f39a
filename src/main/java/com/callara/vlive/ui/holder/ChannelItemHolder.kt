/*
 * Binds one channel row in the channel list: name, number, logo, timeshift marker, status icon and
 * the current live program, plus click, long-press and key handlers that call PlayManager. The
 * item view's attach and detach callbacks route to onItemAttached and onItemRecycled, which
 * register and unregister the PlayManager listener and cancel any pending program load. Focus
 * changes report the channel's EPG availability to the channel window. While the window says a
 * position is loading, the row stays selected until a later global focus change finds that loading
 * has finished.
 */
package com.callara.vlive.ui.holder

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.contract.IChannelWindow
import com.callara.vlive.lib.R
import com.callara.vlive.model.EpgManager
import com.callara.vlive.presenter.PlayManager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

class ChannelItemHolder(parent: ViewGroup, private val channelWindow: IChannelWindow.IView) : BaseHolder<XyzChannel>(parent, R.layout.item_channel),
    View.OnFocusChangeListener, ViewTreeObserver.OnGlobalFocusChangeListener, PlayManager.ChannelPlayingChangedListener, View.OnAttachStateChangeListener {

    private val channelNameView: TextView by lazy { itemView.findViewById<TextView>(R.id.tv_channel_name) }
    private val channelIconView: AppCompatImageView by lazy { itemView.findViewById<AppCompatImageView>(R.id.iv_channel_icon) }
    private val likeView: AppCompatImageView by lazy { itemView.findViewById<AppCompatImageView>(R.id.iv_like) }
    private val timeShiftStateView: AppCompatImageView by lazy { itemView.findViewById<AppCompatImageView>(R.id.iv_timeshift_state) }
    private val channelPlayingView: ImageView by lazy {
        itemView.findViewById<ImageView>(R.id.lav_channel_playing)
    }
    private val channelIndexView: AppCompatTextView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_channel_index) }
    private val programContainer: ViewGroup by lazy { itemView.findViewById<ViewGroup>(R.id.ll_program_container) }
    private val epgInfoView: AppCompatTextView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_epg_info) }
    private val loadingProgramView: ProgressBar by lazy {
        itemView.findViewById<ProgressBar>(R.id.pb_loading_program)
    }
    /**
     * Pending request for the current live program; replaced on each bind and disposed on recycle
     * so a stale result does not reach a reused row.
     */
    private var loadDisposable: Disposable? = null

    init {
        loadingProgramView.visibility = View.GONE
        itemView.addOnAttachStateChangeListener(this)
    }

    private fun updateProgramInfo(name: String?) {
        // An empty or null name shows the no-program text and dims the container to half opacity.
        if (TextUtils.isEmpty(name)) {
            epgInfoView.setText(R.string.no_program_info)
            programContainer.alpha = 0.5f
        } else {
            epgInfoView.text = name
            programContainer.alpha = 1f
        }
    }

    private fun isProgramContainerVisible(): Boolean {
        return programContainer.visibility == View.VISIBLE
    }

    /**
     * Last channel bound here; bind compares against it to skip reloading the logo, and
     * onChannelChanged reads it.
     */
    private var boundChannel: XyzChannel? = null

    // The image level picks the playing, selected or password-locked state of the indicator
    private fun updateChannelStatusIcon(channel: XyzChannel) {
        // Checks run in order, so a channel that is both playing and selected gets level 15, and a
        // playing channel with a password does not get the lock level.
        channelPlayingView.setImageLevel(if (channel.isPlaying) {
            channelPlayingView.visibility = View.VISIBLE
            15
        } else if (channel.isSelected) {
            channelPlayingView.visibility = View.VISIBLE
            25
        } else if (!TextUtils.isEmpty(channel.channelPassword)) {
            channelPlayingView.visibility = View.VISIBLE
            5
        } else {
            channelPlayingView.visibility = View.GONE
            0
        })

    }

    override fun onItemAttached() {
        super.onItemAttached()
        channelNameView.isSelected = false
        itemView.isSelected = false
        itemView.onFocusChangeListener = this
        // Only a focused row reports EPG availability, so the window's progress indicator follows
        // the focused channel.
        data?.let { channel ->
            if (itemView.isFocused) {
                channelWindow.setProgressVisible(channel.hasEPG)
            }
            updateChannelStatusIcon(channel)
        }
        PlayManager.addChannelPlayingChangedListener(this)
    }

    override fun onItemRecycled() {
        super.onItemRecycled()
        itemView.onFocusChangeListener = null
        // A load still in flight is cancelled, and the program list it would have hidden on
        // completion is hidden here instead.
        if (loadDisposable?.isDisposed == false) {
            loadDisposable?.dispose()
            channelWindow.hideProgramList()
        }
        PlayManager.removeChannelPlayingChangedListener(this)
        // Drops the global focus listener that onFocusChange may have left registered while a
        // position was loading.
        itemView.viewTreeObserver.removeOnGlobalFocusChangeListener(this)
    }

    @SuppressLint("CheckResult")
    override fun bind(data: XyzChannel) {
        super.bind(data)
        // Resets focus-dependent state as if unfocused; with hasFocus false, data is not read
        // there.
        onFocusChange(itemView, false)
        channelNameView.text = data.name
        channelIndexView.text = data.channelNo.toString()
        timeShiftStateView.visibility = if (data.canPlayback) {
            View.VISIBLE
        } else {
            View.GONE
        }
        updateChannelStatusIcon(data)

        // A channel that is bound again and compares equal keeps its current logo instead of
        // issuing a new Glide request.
        if (boundChannel != data) {

            val mPlaceholderIcon =
                ResourcesCompat.getDrawable(itemContext.resources, R.drawable.drawable_ch_logo_placeholder_dark, null)
            data.logo?.let {
                // A null or empty logo falls back to the placeholder; a failed load also shows it
                // through the error option.
                if (it.isNotEmpty()) {
                    try {
                        Glide.with(itemContext.applicationContext)
                            .load(data.logo)
                            .apply(
                                RequestOptions()
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .placeholder(mPlaceholderIcon)
                                    .override(itemContext.resources.getDimension(R.dimen.px84).toInt())
                                    .error(mPlaceholderIcon)
                                    .centerInside()
                            )
                            .into(channelIconView)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    channelIconView.setImageDrawable(mPlaceholderIcon)
                }
            } ?: run {
                channelIconView.setImageDrawable(mPlaceholderIcon)
            }
        }


        // The live program is fetched only when the channel has EPG and the program container is
        // shown; otherwise the row shows the no-program text.
        if (data.hasEPG && isProgramContainerVisible()) {

            updateProgramInfo(itemContext.getString(R.string.loading_program_info))
            // Cancels the previous request so its result cannot overwrite this channel's program.
            loadDisposable?.dispose()
            // Programs are fetched on the io scheduler and the first one on live is kept; on the
            // main thread a null result (nothing live) or an error both end in the no-program
            // text.
            loadDisposable = EpgManager.getPrograms(data, itemContext)
                .map { it.find(XyzProgram::isOnLive) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    channelWindow.showEmpty()
                }
                .doFinally {
                    channelWindow.hideProgramList()
                }
                .subscribe({
                    updateProgramInfo(it?.name)
                    channelWindow.hideProgramList()
                }) {
                    it.printStackTrace()
                    updateProgramInfo(null)
                }
        } else {
            updateProgramInfo(null)
        }
        // Only playable channels respond to clicks; the listener is cleared otherwise because the
        // reused view may still hold one from an earlier bind.
        if (data.isPlayable) {
            itemView.setOnClickListener {
                PlayManager.tryPlay(data).subscribe()
            }
        } else {
            itemView.setOnClickListener(null)
        }
        likeView.visibility = if (PlayManager.isChannelPlaying(data)) View.VISIBLE else View.GONE
        // Long press calls clearChannel on a playing channel and stopChannel otherwise, and always
        // consumes the event.
        itemView.setOnLongClickListener {
            if (PlayManager.isChannelPlaying(data)) {
                PlayManager.clearChannel(data)
            } else {
                PlayManager.stopChannel(data)
            }
            true
        }
        // On key down, D-pad right calls onChannelLongPress when the channel has EPG; F1 down
        // repeats the long-press action, while F1 key up is left unconsumed.
        itemView.setOnKeyListener { v, keyCode, event ->
            if (data.hasEPG && event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                channelWindow.onChannelLongPress(data)
                true
            } else if (keyCode == KeyEvent.KEYCODE_F1) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    if (PlayManager.isChannelPlaying(data)) {
                        PlayManager.clearChannel(data)
                    } else {
                        PlayManager.stopChannel(data)
                    }
                    true
                } else {
                    false
                }
            } else {
                false
            }
        }
        boundChannel = data
    }

    override fun onChannelChanged(oldChannel: XyzChannel?, newChannel: XyzChannel?) {
        // Re-derives the status icon from the bound channel's current flags; the old and new
        // channels passed in are not used.
        boundChannel?.let {
            updateChannelStatusIcon(it)
        }
    }

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        channelNameView.isSelected = hasFocus
        if (hasFocus) {
            channelWindow.setProgressVisible(data!!.hasEPG)
        }
        // The row stays selected only while the window reports a position loading; a global focus
        // listener then clears it on the first focus change after loading ends.
        itemView.isSelected = channelWindow.getIsPositionLoading()
        if (itemView.isSelected) {
            itemView.viewTreeObserver.addOnGlobalFocusChangeListener(this)
        } else {
            itemView.viewTreeObserver.removeOnGlobalFocusChangeListener(this)
        }
    }

    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        // Keeps waiting while loading is still in progress; once it is done, the selection is
        // cleared and the listener removes itself.
        if (channelWindow.getIsPositionLoading().not()) {
            itemView.isSelected = false
            itemView.viewTreeObserver.removeOnGlobalFocusChangeListener(this)
        }
    }

    override fun onViewAttachedToWindow(v: View?) {
        onItemAttached()
    }

    override fun onViewDetachedFromWindow(v: View?) {
        onItemRecycled()
    }

}
