/*
 * Renders a channel category row with its name, a second English name line and a dot marking the
 * selected category. While attached, the holder is registered with PlayManager, and on each
 * playing-channel change it re-reads the bound category's isSelected to show or hide the dot.
 */
package com.callara.vlive.ui.holder

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.lib.R
import com.callara.vlive.presenter.PlayManager
import com.xyz.base.utils.kt.getLocalizedString
import java.util.Locale

class CategoryHolder(parent: ViewGroup) : BaseHolder<ChannelCategory>(parent, R.layout.item_channel_category), PlayManager.ChannelPlayingChangedListener {

    private val categoryNameView: TextView by lazy { itemView.findViewById<TextView>(R.id.tv_channel_category) }
    private val categoryNameEnView: TextView by lazy { itemView.findViewById<TextView>(R.id.tv_channel_category_en) }
    private val potView: View by lazy { itemView.findViewById<View>(R.id.v_pot) }

    init {
        // Lets the row take focus even in touch mode.
        itemView.isFocusableInTouchMode = true
    }

    override fun onItemAttached() {
        super.onItemAttached()
        // Refreshes the dot on attach, since the selection may have changed while the row was off
        // screen; INVISIBLE keeps the dot's space so the name does not shift.
        potView.visibility = if (data?.isSelected == true) View.VISIBLE else View.INVISIBLE
        PlayManager.addChannelPlayingChangedListener(this)
    }

    override fun onItemRecycled() {
        super.onItemRecycled()
        PlayManager.removeChannelPlayingChangedListener(this)
    }

    override fun bind(data: ChannelCategory) {
        super.bind(data)
        categoryNameView.text = data.name
        // The English line is hidden when the device language is already English; a null rawName
        // leaves it with null text.
        categoryNameEnView.visibility = if (Locale.getDefault().language == Locale.ENGLISH.language) View.GONE else View.VISIBLE
        categoryNameEnView.text = data.rawName?.let { getLocalizedString(it, data.name, Locale.ENGLISH.language) }
        potView.visibility = if (data.isSelected) View.VISIBLE else View.INVISIBLE
    }

    override fun onChannelChanged(oldChannel: XyzChannel?, newChannel: XyzChannel?) {
        potView.visibility = if (data?.isSelected == true) View.VISIBLE else View.INVISIBLE
    }
}
