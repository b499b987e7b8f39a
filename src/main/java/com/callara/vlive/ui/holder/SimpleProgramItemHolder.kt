/*
 * Renders one compact program row. bind copies the name and start time, enables both only for
 * playable programs, and picks a state icon. A focus listener set in init marks the name, time and
 * replay icon as activated together, so their styles follow the row's focus. The class is open, so
 * other row types can extend it.
 */
package com.callara.vlive.ui.holder

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.DrawableCompat
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.lib.R

open class SimpleProgramItemHolder(parent: ViewGroup) :
    BaseProgramItemHolder(parent, R.layout.item_simple_program) {

    val timeView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_program_time) }
    val nameView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_program_name) }
    val stateIcon by lazy { itemView.findViewById<AppCompatImageView>(R.id.iv_program_state) }
    val replayIcon by lazy { itemView.findViewById<AppCompatImageView>(R.id.iv_replay_icon) }


    init {
        itemView.setOnFocusChangeListener { _, hasFocus ->
            nameView.isSelected = hasFocus
            timeView.isActivated = hasFocus
            nameView.isActivated = hasFocus
            replayIcon.isActivated = hasFocus
        }
    }

    override fun requestItemFocus() {
        itemView.requestFocus()
    }


    @SuppressLint("SetTextI18n")
    override fun bind(data: XyzProgram) {
        super.bind(data)

        nameView.run {
            text = data.name
            isEnabled = data.run { isPlayable }
        }
        timeView.run {
            text = data.start
            isEnabled = data.run { isPlayable }
        }
        stateIcon.run {
            // Playback takes precedence over live when both flags are set.
            visibility = if (data.isOnPlayback || data.isOnLive) View.VISIBLE else View.GONE
            if(data.isOnPlayback) {
                // The drawable is mutated before tinting, so the accent tint applies only to this
                // copy and does not spread to other users of the same resource.
                setImageDrawable(context.resources.getDrawable(R.drawable.ic_playing).mutate().apply {
                    DrawableCompat.setTint(this, context.resources.getColor(R.color.accent))
                })
            } else if(data.isOnLive) {
                setImageDrawable(context.resources.getDrawable(R.drawable.ic_live).apply {
                })
            } else {
                // Clearing the image stops a recycled row from keeping the previous program's
                // icon.
                setImageDrawable(null)
            }
        }
    }
}
