/*
 * Builds the voice search window. Search, voice assist, menu, guide and the digits dismiss it.
 * Menu or guide then opens the EPG on the current channel, search or voice assist shows loading,
 * and a digit continues as channel-number entry, so closing voice search leads straight into the
 * matching window.
 */
package com.callara.vlive.ui.activity

import android.view.KeyEvent
import com.callara.vlive.ui.widget.VoiceSearchWindow

internal class VoiceSearchWindowFactory(private val activity: LivePlayerActivity) : Function0<VoiceSearchWindow> {
    override operator fun invoke(): VoiceSearchWindow {
        return VoiceSearchWindow(activity.windowTargetOf()).apply {
            setDismissKeyCodes(
                KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_SEARCH,
                KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_GUIDE,
                KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2,
                KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5,
                KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8,
                KeyEvent.KEYCODE_9
            )
            // Each branch runs only after the window has been dismissed by the key it checks.
            setOnKeyDismissListener { keyCode ->
                when (keyCode) {
                    KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_GUIDE -> {
                        // The `!!` throws if no current channel is set when menu or guide is
                        // pressed. The channel is set before showing so the EPG opens on it.
                        activity.epgOf().setChannel(activity.windowTargetOf().currentChannel!!)
                        activity.epgOf().showAndScheduleDismiss()
                    }
                    KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_VOICE_ASSIST -> {
                        activity.showLoading()
                    }
                    KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2,
                    KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5,
                    KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8,
                    KeyEvent.KEYCODE_9 -> {
                        // Here the digit is given to the number window before that window is
                        // shown, the reverse of the EPG factory's order. For example, pressing 7
                        // feeds 7 first and then displays the window with the entry already
                        // started.
                        activity.channelNumberSwitchingOf().handleKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
                        activity.channelNumberSwitchingOf().showAndScheduleDismiss()
                    }
                }
            }
        }
    }
}
