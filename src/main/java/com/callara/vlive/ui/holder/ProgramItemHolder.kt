/*
 * Renders one program row for a channel window: bind fills in the name, start time, a playback or
 * live icon and a description from an XyzProgram. A focus listener set once in init restyles the
 * text views and asks the channel window to show its progress, so focus changes reach the window
 * this holder was built with.
 */
package com.callara.vlive.ui.holder

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.contract.IChannelWindow
import com.callara.vlive.lib.R

class ProgramItemHolder(parent: ViewGroup, private val channelWindow: IChannelWindow.IView)
 : BaseProgramItemHolder(parent, R.layout.item_vlive_program) {

    private val programIndexView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_vlive_program_index) }

    private val programNameView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_vlive_program_name) }
    private val epgInfoView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_epg_info) }
    private val programNameLayout by lazy { itemView.findViewById<LinearLayout>(R.id.ll_vlive_program_name) }
    private val playingIcon by lazy { itemView.findViewById<AppCompatImageView>(R.id.iv_vlive_program_playing) }


    init {
        // This runs both when focus is gained and when it is lost, and it passes true to the
        // progress call each time, so losing focus never hides the progress.
        itemView.setOnFocusChangeListener { _, hasFocus ->
            programNameView.isActivated = hasFocus
            programNameView.isSelected = hasFocus
            epgInfoView.isSelected = hasFocus
            channelWindow.setProgressVisible(true)
        }
    }




    override fun requestItemFocus() {
        itemView.requestFocus()
    }

    override fun bind(data: XyzProgram) {
        super.bind(data)

        programNameView.run {
            text = data.name
            isEnabled = data.run { isPlayable }
        }
        programIndexView.run {
            text = data.start
        }
        playingIcon.run {
            // When both flags are true the icon is shown and the playback branch wins. When
            // neither is true the icon is hidden but keeps whatever image it had before.
            visibility = if (data.isOnPlayback || data.isOnLive) View.VISIBLE else View.GONE
            if(data.isOnPlayback) {
                setImageResource(R.drawable.ic_playing)
            } else if(data.isOnLive) {
                setImageResource(R.drawable.ic_live)
            }
        }
        epgInfoView.run {
            text = data.desc ?: ""
            // A null or empty description leaves this line blank and draws it at half opacity.
            alpha = if (TextUtils.isEmpty(data.desc)) 0.5f else 1f
            isEnabled = data.isBeforeNow
        }
    }
}
