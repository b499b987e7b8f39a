/*
 * Draws one row of the pop-up channel list: number, name, logo, time-shift badge and a status
 * icon. It also wires the header's key, focus and click handling. The header, not the root view,
 * takes focus, selection and clicks. The key and focus listeners are set once in init and read the
 * holder's current data when the event fires, so they follow each rebinding. The click listener is
 * replaced on every bind. Right-key and focus events are passed to the owning channel window view.
 */
package com.callara.vlive.ui.holder

import android.annotation.SuppressLint
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.contract.IChannelWindow
import com.callara.vlive.lib.R
import com.callara.vlive.presenter.PlayManager
import com.xyz.base.utils.L

class PopChannelItemHolder(parent: ViewGroup, private val channelWindowView: IChannelWindow.IView) : BaseHolder<XyzChannel>(parent, R.layout.item_pop_channel) {

    private val tvChannelName: AppCompatTextView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_channel_name) }
    private val ivTimeShiftState: AppCompatImageView by lazy { itemView.findViewById<AppCompatImageView>(R.id.iv_timeshift_state) }
    private val ivChannelIcon: AppCompatImageView by lazy { itemView.findViewById<AppCompatImageView>(R.id.iv_channel_icon) }
    private val tvChannelIndex: AppCompatTextView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_channel_index) }
    private val llHeader: LinearLayout by lazy { itemView.findViewById<LinearLayout>(R.id.ll_header) }
    private val ivChannelPlaying: AppCompatImageView by lazy { itemView.findViewById<AppCompatImageView>(R.id.lav_channel_playing) }

    override fun requestItemFocus() {
        llHeader.requestFocus()
    }


    init {
        // On key down of D-pad right, and only for a channel with EPG, this asks the window to
        // open that channel. Returning false lets the key still go through normal focus handling.
        llHeader.setOnKeyListener { v, keyCode, event ->
            val xyzChannel = this@PopChannelItemHolder.data
            if (xyzChannel != null && xyzChannel.hasEPG) {
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    channelWindowView.onChannelLongPress(xyzChannel)
                }
            }
            return@setOnKeyListener false
        }
        llHeader.setOnFocusChangeListener { v, hasFocus ->
            L.r("mLlHeader OnFocusChange >>> $hasFocus")
            tvChannelName.isActivated = hasFocus
            tvChannelIndex.isActivated = hasFocus
            ivChannelPlaying.isActivated = hasFocus
            tvChannelName.isSelected = hasFocus
            val xyzChannel = data
            // This runs on both focus gain and focus loss with the same hasEPG test. Losing focus
            // alone therefore does not hide the progress bar.
            channelWindowView.setProgressVisible(xyzChannel != null && xyzChannel.hasEPG)
        }
    }

    @SuppressLint("CheckResult")
    override fun bind(data: XyzChannel) {
        super.bind(data)
        tvChannelName.text = data.name
        tvChannelIndex.text = data.channelNo.toString()
        // Clears selection left on a reused view. setSelected sets it again.
        llHeader.isSelected = false

        ivTimeShiftState.visibility = if (data.canPlayback) View.VISIBLE else View.GONE
        // Icon priority is playing, then selected, then locked by password. A channel that is both
        // playing and locked shows only the playing icon.
        if (data.isPlaying) {
            ivChannelPlaying.visibility = View.VISIBLE
            ivChannelPlaying.setImageResource(R.drawable.ic_playing)
        } else if (data.isSelected) {
            ivChannelPlaying.visibility = View.VISIBLE
            ivChannelPlaying.setImageResource(R.drawable.ic_play_list)
        } else if (!TextUtils.isEmpty(data.channelPassword)) {
            ivChannelPlaying.visibility = View.VISIBLE
            ivChannelPlaying.setImageResource(R.drawable.ic_lock)
        } else ivChannelPlaying.visibility = View.GONE

        // The placeholder is also used as the error image and when the logo is null or empty. This
        // way a reused view never keeps the previous channel's logo.
        val bmp = itemContext.resources.getDrawable(R.drawable.drawable_ch_logo_placeholder_dark)
        val logo = data.logo
        if (logo != null && logo.isNotEmpty()) {
           // DiskCacheStrategy.DATA caches the downloaded source data, not the resized results.
           Glide.with(itemContext).load(data.logo)
                .apply(RequestOptions().diskCacheStrategy(DiskCacheStrategy.DATA).placeholder(bmp).error(bmp).centerInside())
                .into(ivChannelIcon)
        } else {
            ivChannelIcon.setImageDrawable(bmp)
        }
        // A channel that is already playing gets no click listener, so clicking it does not start
        // playback again. The listener must be cleared here because views are reused.
        if(!data.isPlaying) {
            llHeader.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // subscribe() with no arguments starts the tryPlay stream and ignores what it
                    // emits.
                    PlayManager.tryPlay(data).subscribe()
                }
            })
        }else{
            llHeader.setOnClickListener(null)
        }

    }

    override fun setSelected(selected: Boolean) {
        llHeader.isSelected = selected
    }

}
