/*
 * Builds the prompt window. Search and voice assist are set as its dismiss keys, and either one
 * makes the activity show loading once the prompt closes.
 */
package com.callara.vlive.ui.activity

import android.view.KeyEvent
import com.callara.vlive.ui.widget.PromptWindow

internal class PromptWindowFactory(private val activity: LivePlayerActivity) : Function0<PromptWindow> {
    override operator fun invoke(): PromptWindow {
        return PromptWindow(activity.windowTargetOf()).apply {
            setDismissKeyCodes(KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_SEARCH)
            // The check repeats the dismiss set above, so both lists must change together to keep
            // behaviour aligned.
            setOnKeyDismissListener { keyCode ->
                if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_VOICE_ASSIST == keyCode) {
                    activity.showLoading()
                }
            }
        }
    }
}
