/*
 * Builds a SettingWindow on the activity's window target that closes on the voice-assist, search,
 * menu or guide keys, and passes each key dismissal to a SettingWindowKeyListener holding this
 * factory.
 */
package com.callara.vlive.ui.activity

import android.view.KeyEvent
import com.callara.vlive.ui.widget.SettingWindow

internal class SettingWindowFactory(val activity: LivePlayerActivity) : () -> SettingWindow {

    override fun invoke(): SettingWindow =
        SettingWindow(LivePlayerActivity.windowTargetOf(activity)).apply {
            setDismissKeyCodes(
                KeyEvent.KEYCODE_VOICE_ASSIST,
                KeyEvent.KEYCODE_SEARCH, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_GUIDE
            )
            setOnKeyDismissListener(SettingWindowKeyListener(this@SettingWindowFactory))
        }
}
