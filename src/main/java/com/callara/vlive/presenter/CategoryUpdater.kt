/*
 * Replaces the ChannelData categories with a mutable copy of the pair's first list, or of the
 * second list when the first is empty: ([], [X]) gives [X].
 */
package com.callara.vlive.presenter

import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.bean.ChannelData

import io.reactivex.functions.Consumer

class CategoryUpdater(private val channelData: ChannelData) :
    Consumer<Pair<List<ChannelCategory>, List<ChannelCategory>>> {
    override fun accept(p: Pair<List<ChannelCategory>, List<ChannelCategory>>) {
        channelData.categories =
            (if (p.first.isNotEmpty()) p.first else p.second).toMutableList()
    }
}
