/*
 * Handles a channel without starting any playback: it stops the buffer and speed checks, hides the
 * controls and loading indicator, and shows the channel's play URL as a subtitle when one is
 * found.
 */
package com.callara.vlive.live.impl

import android.content.Context
import com.callara.vlive.LiveControlManager
import com.callara.vlive.bean.XyzChannel

class EmptyLiveImpl(context: Context) : BaseLiveImpl<XyzChannel>(context) {
    override fun startPlay(channel: XyzChannel, resume: Boolean, vararg ext: Any) {
        stopBufferCheck()
        stopSpeedCheck()
        view.setControlsVisible(false)
        view.showLoading(false)
        LiveControlManager.findPlayUrl(channel)?.let {
            view.setSubtitle(it)
        }
    }

    override val tag: String
        get() = ""
}
