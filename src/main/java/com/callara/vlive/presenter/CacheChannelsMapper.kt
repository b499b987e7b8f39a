/*
 * Passes each channel list through unchanged while saving it on the category given at
 * construction, so it can serve as an RxJava map step that caches as a side effect.
 */
package com.callara.vlive.presenter

import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.bean.XyzChannel
import com.xyz.base.utils.L
import io.reactivex.functions.Function

internal class CacheChannelsMapper(private val category: ChannelCategory) : Function<List<XyzChannel>, List<XyzChannel>>{
    override fun apply(channels: List<XyzChannel>): List<XyzChannel> {
        cacheChannels(channels)
        return channels
    }


    private fun cacheChannels(channels: List<XyzChannel>) {
        L.log("[缓存]${category.name}(${category.versionCode}): " + channels.joinToString {
            it.name.orEmpty()
        })

        // toMutableList makes a new list, so later edits to the cached list leave the emitted list
        // untouched.
        category.xyzChannelList = channels.toMutableList()
    }
}
