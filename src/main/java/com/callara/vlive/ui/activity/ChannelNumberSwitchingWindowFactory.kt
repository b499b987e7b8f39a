/*
 * Builds the window that switches channels by typed number. Only search and voice assist are set
 * as dismiss keys, and either one makes the activity show its loading state.
 */
package com.callara.vlive.ui.activity

import android.view.KeyEvent
import com.callara.vlive.ui.widget.ChannelNumberSwitchingWindow

internal class ChannelNumberSwitchingWindowFactory(private val activity: LivePlayerActivity) : Function0<ChannelNumberSwitchingWindow> {
    override operator fun invoke(): ChannelNumberSwitchingWindow {
        return ChannelNumberSwitchingWindow(activity.windowTargetOf()).apply {
            setDismissKeyCodes(KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_SEARCH)
            // The listener checks the same two codes passed above. Adding a dismiss key here
            // without a branch would make it close the window and do nothing else.
            setOnKeyDismissListener { keyCode ->
                if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_VOICE_ASSIST == keyCode) {
                    activity.showLoading()
                }
            }
        }
    }
}
