package com.callara.vlive.ui.widget

/**
 * The window that asks for a channel's password before it plays.
 */
interface IChannelPasswordWindow {
    /**
     * Opens the window for a channel whose password is [password].
     */
    fun onPasswordInput(password: String)

    /**
     * [action] runs once the right password has been entered.
     */
    fun setPasswordAction(action: () -> Unit)

    interface Target : ITarget
}
