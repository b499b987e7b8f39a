/*
 * Builds the EPG window for the live player activity. Search, voice assist, menu, guide and the
 * digit keys all dismiss it. Search or voice assist then shows loading, while a digit hands off to
 * the channel-number window so typing a number works straight from the guide.
 */
package com.callara.vlive.ui.activity

import android.view.KeyEvent
import com.callara.vlive.ui.widget.EpgWindow

internal class EpgWindowFactory(private val activity: LivePlayerActivity) : Function0<EpgWindow> {
    override operator fun invoke(): EpgWindow {
        return EpgWindow(activity.windowTargetOf()).apply {
            // Menu and guide close the EPG but have no branch in the listener below. Pressing them
            // simply closes it.
            setDismissKeyCodes(
                KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_SEARCH,
                KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_GUIDE,
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2,
                KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5,
                KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8,
                KeyEvent.KEYCODE_9
            )
            setOnKeyDismissListener { keyCode ->
                when (keyCode) {
                    KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_VOICE_ASSIST -> {
                        activity.showLoading()
                    }

                    KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2,
                    KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5,
                    KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8,
                    KeyEvent.KEYCODE_9 -> {
                        // The number window is shown first, then given the digit as a synthetic
                        // ACTION_DOWN event. The key that closed the EPG thus becomes the first
                        // digit entered: for example, pressing 5 closes the guide and starts entry
                        // at 5.
                        activity.channelNumberSwitchingOf().showAndScheduleDismiss()
                        activity.channelNumberSwitchingOf().handleKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
                    }
                }
            }
        }
    }
}
