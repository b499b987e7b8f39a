/*
 * Builds the player window. Search and voice assist are its dismiss keys, and either one makes the
 * activity show its loading state afterwards.
 */
package com.callara.vlive.ui.activity

import android.view.KeyEvent
import com.callara.vlive.ui.widget.PlayerWindow

internal class PlayerWindowFactory(private val activity: LivePlayerActivity) : Function0<PlayerWindow> {
    override operator fun invoke(): PlayerWindow {
        return PlayerWindow(activity.windowTargetOf()).apply {
            setDismissKeyCodes(KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_SEARCH)
            // Only those two codes trigger loading here. Any other code reaching this listener is
            // ignored.
            setOnKeyDismissListener { keyCode ->
                if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_VOICE_ASSIST == keyCode) {
                    activity.showLoading()
                }
            }
        }
    }
}
