package com.callara.vlive.ui.holder

import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.lib.R

class PopCategoryHolder(parent: ViewGroup) : BaseHolder<ChannelCategory>(parent, R.layout.item_pop_channel_category) {



    init {
        // Focusable in touch mode so the row can take focus, and its label can show the activated
        // style.
        itemView.isFocusableInTouchMode = true
        // Focus only toggles the label's activated state. Selection comes separately through
        // setSelected, so a row can be selected without focus.
        itemView.setOnFocusChangeListener { v, hasFocus ->
            itemView.findViewById<AppCompatTextView>(R.id.tv_channel_category)!!.isActivated = hasFocus
        }
    }

    override fun bind(data: ChannelCategory) {
        super.bind(data)
        val tvChannelCategory = itemView.findViewById<AppCompatTextView>(R.id.tv_channel_category)
        // If the label is not found, bind sets no text.
        tvChannelCategory?.apply {
            text = data.name
        }
    }

    override fun setSelected(selected: Boolean) {
        itemView.isSelected = selected
    }
}
