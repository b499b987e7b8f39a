/*
 * Builds a VirtualWindow on the activity's window target that closes on the search or voice-assist
 * keys; either of those dismissals makes the activity show its loading state.
 */
package com.callara.vlive.ui.activity

import android.view.KeyEvent
import com.callara.vlive.ui.widget.VirtualWindow

internal class VirtualWindowFactory(val activity: LivePlayerActivity) : () -> VirtualWindow {
    override fun invoke(): VirtualWindow {
        return VirtualWindow(LivePlayerActivity.windowTargetOf(activity)).apply {
            setDismissKeyCodes(KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_SEARCH)
            // Only the search and voice-assist codes call showLoading; any other code reaching
            // this listener does nothing.
            setOnKeyDismissListener { keyCode ->
                when (keyCode) {
                    KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_VOICE_ASSIST -> {
                        activity.showLoading()
                    }
                }
            }

        }
    }
}
