/*
 * Key handler used for the settings window. It reaches the activity through the factory and shows
 * loading only for search or voice assist. Every other key code is ignored.
 */
package com.callara.vlive.ui.activity

import android.view.KeyEvent

internal class SettingWindowKeyListener(private val factory: SettingWindowFactory) : Function1<Int, Unit> {
    override operator fun invoke(keyCode: Int) {
        if (KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_VOICE_ASSIST == keyCode) {
            factory.activity.showLoading()
        }
    }
}
