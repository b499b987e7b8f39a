/*
 * Builds the channel bar window for the live player activity. When a listed key dismisses the bar,
 * menu or guide opens the EPG for the current channel, and search or voice assist shows the
 * activity's loading state.
 */
package com.callara.vlive.ui.activity

import android.view.KeyEvent
import com.callara.vlive.ui.widget.ChannelBarWindow

internal class ChannelBarWindowFactory(private val activity: LivePlayerActivity) : Function0<ChannelBarWindow> {
    override operator fun invoke(): ChannelBarWindow {
        return ChannelBarWindow(activity.windowTargetOf()).apply {
            setDismissKeyCodes(KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_GUIDE)
            setOnKeyDismissListener { keyCode ->
                when (keyCode) {
                    KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_GUIDE -> {
                        // The `!!` throws if the window target has no current channel when the bar
                        // is closed by menu or guide. The channel is set before showing so the EPG
                        // opens on it.
                        activity.epgOf().setChannel(activity.windowTargetOf().currentChannel!!)
                        activity.epgOf().showAndScheduleDismiss()
                    }

                    KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_VOICE_ASSIST -> {
                        activity.showLoading()
                    }
                }
            }
        }
    }
}
