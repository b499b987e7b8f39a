package com.callara.vlive.ui.widget

import com.callara.vlive.bean.XyzChannel

/**
 * The window that tells which channel is playing.
 */
interface ICurrentPlayingWindow {
    fun setPlaying(animate: Boolean)

    fun showChannel(channel: XyzChannel)
}
