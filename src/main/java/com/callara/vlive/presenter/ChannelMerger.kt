/*
 * Logs the network and locally stored channel lists, then combines them into one new list.
 */
package com.callara.vlive.presenter

import com.callara.vlive.bean.XyzChannel
import com.xyz.base.utils.L

import io.reactivex.functions.BiFunction

object ChannelMerger :
    BiFunction<List<XyzChannel>, List<XyzChannel>, ArrayList<XyzChannel>> {
    override fun apply(
        channelFromNetwork: List<XyzChannel>,
        channelFromLocal: List<XyzChannel>
    ): ArrayList<XyzChannel> {
        L.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
        L.log("整合频道数据")
        // The labels use name!!, so any channel with a null name throws here, before anything is
        // merged.
        L.log("网络: " + channelFromNetwork.joinToString(transform = {
            "${it.name!!}(${it.logicalChannelNum})"
        }))
        L.log("本地: " + channelFromLocal.joinToString(transform = {
            "${it.name!!}(${it.logicalChannelNum})"
        }))
        L.log("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<")
        val array = ArrayList<XyzChannel>()
        // Network channels come first and local ones after, with no deduplication: network [A, B]
        // and local [B, C] give [A, B, B, C].
        array.addAll(channelFromNetwork)
        array.addAll(channelFromLocal)
        return array
    }
}
