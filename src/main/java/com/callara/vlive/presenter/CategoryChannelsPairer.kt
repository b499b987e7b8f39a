/*
 * Joins a channel list and a category into one pair with the category first, for use as an RxJava
 * zip or combine function.
 */
package com.callara.vlive.presenter

import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.bean.XyzChannel
import io.reactivex.functions.BiFunction

internal object CategoryChannelsPairer :
    BiFunction<List<XyzChannel>, ChannelCategory, Pair<ChannelCategory, List<XyzChannel>>> {
    override fun apply(
        channels: List<XyzChannel>,
        channelCategory: ChannelCategory
    ): Pair<ChannelCategory, List<XyzChannel>> {
        return channelCategory to channels
    }
}
