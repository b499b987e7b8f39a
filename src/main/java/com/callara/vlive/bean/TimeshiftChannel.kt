/*
 * Wraps a channel together with a time offset. It copies the channel's fields once at construction
 * and delegates category, play config and playability to the wrapped channel.
 */
package com.callara.vlive.bean

import com.xyz.base.utils.EncodeUtil

class TimeshiftChannel(val channel: XyzChannel, var mOffset: Long) : XyzChannel() {

    override val listId: Int
        get() = EncodeUtil.md5Encode32("${super.listId} $mOffset").hashCode()

    override var channelCategory: ChannelCategory?
        get() = channel.channelCategory
        set(it) {
            // Writes through, so setting the category here changes the wrapped channel too.
            channel.channelCategory = it
        }

    override val playConfig: PlayConfig
        get() = channel.playConfig

    /**
     * This is a one-time copy, so later edits to the wrapped channel show up only in the
     * overridden properties.
     */
    init {
        name = channel.name
        namepy = channel.namepy
        nameJian = channel.nameJian
        logo = channel.logo
        urls = channel.urls
        similarity = channel.similarity
        channelNo = channel.channelNo
        playConfigStr = channel.playConfigStr
        rawChannelCategory = channel.rawChannelCategory
        recordUrl = channel.recordUrl
        epgUrl = channel.epgUrl
        logicalChannelNum = channel.logicalChannelNum
        customId = channel.customId
        isSelected = channel.isSelected
        channelPassword = channel.channelPassword
        tvNo = channel.tvNo
        epgSource = channel.epgSource
        canPlayback = channel.canPlayback
        type = 4
        id = channel.id
        rawId = channel.rawId
    }

    /**
     * Playable only when the wrapped channel allows playback.
     */
    override val isPlayable: Boolean
        get() = channel.canPlayback
}
