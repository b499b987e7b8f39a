/*
 * Presents the current channel through one of two popups, an EPG variant or a plain one, chosen
 * from the last channel passed to showChannel. Every call goes through getActiveWindow, which also
 * dismisses the other popup, so at most one of them stays visible.
 */
package com.callara.vlive.ui.widget

import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram

/**
 * 屏幕右上角显示当前正在收看的频道
 */
class CompositeCurrentPlayingWindow(
    target: ITarget
) : BaseCurrentPlayingWindow<ITarget>(target, -1), ICurrentPlayingWindow {

    private var currentChannel: XyzChannel? = null

    private val epgWindow by lazy { CurrentPlayingWithEpgWindow(target) }
    private val plainWindow by lazy { CurrentPlayingWindow(target) }

    private fun getActiveWindow(): BaseCurrentPlayingWindow<*> {
        // Channels with hasEPG that are not XyzProgram instances use the EPG window. Anything else
        // uses the plain one, including the null channel before showChannel is first called.
        if (currentChannel?.hasEPG == true && currentChannel !is XyzProgram) {
            plainWindow.dismiss()
            return epgWindow
        }
        epgWindow.dismiss()
        return plainWindow
    }

    override fun clearPendingCallbacks() {
        super.clearPendingCallbacks()
        getActiveWindow().clearPendingCallbacks()
    }

    override fun onTimeout(animate: Boolean) {
        getActiveWindow().onTimeout(animate)
    }

    override fun showContent() {
        setPlaying(true)
    }

    override fun dismiss() {
        getActiveWindow().dismiss()
    }

    override fun isShowing(): Boolean {
        return getActiveWindow().isShowing
    }

    override fun setPlaying(animate: Boolean) {
        getActiveWindow().setPlaying(animate)
    }

    override fun showChannel(channel: XyzChannel) {
        // Uses equality, so passing the same channel again neither switches windows nor refreshes
        // the text.
        if (currentChannel != channel) {
            currentChannel = channel
            getActiveWindow().showChannel(channel)
        }
    }
}
