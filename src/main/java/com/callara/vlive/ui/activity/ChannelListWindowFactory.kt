/*
 * Builds the channel list window, choosing the pop variant only when the module's channelWindow
 * setting is exactly "pop". Only the standard list gets dismiss keys, key follow-ups, and show and
 * dismiss callbacks that keep the prompt window in step with the list.
 */
package com.callara.vlive.ui.activity

import android.view.KeyEvent
import com.callara.vlive.VliveModule
import com.callara.vlive.ui.widget.BaseChannelListWindow
import com.callara.vlive.ui.widget.ChannelListWindow
import com.callara.vlive.ui.widget.PopChannelListWindow

internal class ChannelListWindowFactory(private val activity: LivePlayerActivity) : Function0<BaseChannelListWindow> {
    override operator fun invoke(): BaseChannelListWindow {
        val channelWindow = VliveModule.channelWindow
        // Any other value, null included, selects ChannelListWindow, because the literal is
        // compared with equals.
        return if ("pop" == channelWindow) {
            PopChannelListWindow(activity.windowTargetOf())
        } else ChannelListWindow(activity.windowTargetOf()).apply {
            setDismissKeyCodes(
                KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_SEARCH,
                KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_GUIDE
            )
            setOnKeyDismissListener { keyCode ->
                when (keyCode) {
                    KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_GUIDE -> {
                        // Menu and guide still dismiss the list when epgWindow is false. They just
                        // open no EPG afterwards. When it is true, the `!!` throws if there is no
                        // current channel.
                        if (VliveModule.epgWindow) {
                            activity.epgOf().setChannel(activity.windowTargetOf().currentChannel!!)
                            activity.epgOf().showAndScheduleDismiss()
                        }
                    }

                    KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_VOICE_ASSIST -> {
                        activity.showLoading()
                    }
                }
            }
            // Showing the list also shows the prompt window's content, and dismissing the list
            // dismisses the prompt. The two stay visible together.
            setOnShowCallback {
                activity.promptWindowOf().showContent()
            }
            setOnDismissCallback {
                activity.promptWindowOf().dismiss()
            }
        }
    }
}
