/*
 * Builds the composite window that shows what is currently playing. Search and voice assist are
 * its only dismiss keys, and either one leads the activity to show loading.
 */
package com.callara.vlive.ui.activity

import android.view.KeyEvent
import com.callara.vlive.ui.widget.CompositeCurrentPlayingWindow

internal class CurrentPlayingWindowFactory(private val activity: LivePlayerActivity) : Function0<CompositeCurrentPlayingWindow> {
    override operator fun invoke(): CompositeCurrentPlayingWindow {
        return CompositeCurrentPlayingWindow(activity.windowTargetOf()).apply {
            setDismissKeyCodes(KeyEvent.KEYCODE_VOICE_ASSIST, KeyEvent.KEYCODE_SEARCH)
            // Key codes other than the two checked here fall through with no follow-up action.
            setOnKeyDismissListener { keyCode ->
                if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_VOICE_ASSIST == keyCode) {
                    activity.showLoading()
                }
            }
        }
    }
}
