/*
 * Maps a channel to its Live engine by type. The channel is first resolved to the one to check:
 * the owner for playbacks, or the non-timeshift form for timeshift. It is then checked with
 * LiveControlManager.isOutOfSchedule. Only a true result yields a typed implementation.
 */
package com.callara.vlive.live

import android.content.Context

import com.callara.vlive.LiveControlManager
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.live.impl.EmptyLiveImpl
import com.callara.vlive.live.impl.EzLiveImpl
import com.callara.vlive.live.impl.EzPlaybackImpl
import com.callara.vlive.live.impl.TimeshiftImpl
import com.callara.vlive.live.impl.VLiveImpl
import com.callara.vlive.live.impl.VLivePlaybackImpl

object LiveFactory {
    fun <Channel : XyzChannel, LIVE : Live<Channel>> create(context: Context, xyzChannel: Channel): LIVE? {
        val defaultLive: LIVE?
        // channel types: 0 live, 1 vlive, 2 vlive playback, 3 live playback, 4 timeshift
        val real = when (xyzChannel.type) {
            3 -> (xyzChannel as XyzProgram).owner
            2 -> (xyzChannel as XyzProgram).owner
            4 -> XyzChannel.setTimeshift(xyzChannel, false)
            else -> xyzChannel
        }

        if (real != null && LiveControlManager.isOutOfSchedule(real)) {
            // The implementation is picked by the original channel's type, not by real's.
            defaultLive = when (xyzChannel.type) {
                0 -> {
                    EzLiveImpl(context)
                }
                1 -> {
                    VLiveImpl(context)
                }
                2 -> {
                    VLivePlaybackImpl(context)
                }
                3 -> {
                    EzPlaybackImpl(context)
                }
                4 -> {
                    TimeshiftImpl(context)
                }
                else -> {
                    null
                }
            } as? LIVE
        } else {
            defaultLive = EmptyLiveImpl(context) as? LIVE
        }
        return defaultLive
    }
}
