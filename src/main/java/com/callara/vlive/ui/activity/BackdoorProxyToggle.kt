/*
 * Debug-menu button for toggling the album player's proxy. Its label is rebuilt from the live
 * proxy state each time it is requested, and a click closes the dialog before flipping that state.
 */
package com.callara.vlive.ui.activity

import android.content.Context
import android.view.View
import android.widget.Button
import com.callara.vlive.live.player.AlbumPlayerHelper
import com.xyz.module.support.widget.XyzDialog

/**
 * 后门菜单中的代理开关按钮
 */
class BackdoorProxyToggle : XyzDialog.Clickable<Button>() {
    override fun getLabel(context: Context?): String {
        // When the proxy is running this gives "Close Proxy", otherwise "Open Proxy".
        return (if (AlbumPlayerHelper.isProxyRunning()) "Close" else "Open") + " Proxy"
    }

    override fun onClick(dialog: XyzDialog?, view: View?, clickable: XyzDialog.Clickable<*>?) {
        dialog?.dismiss()
        // The state is read again at click time, so the toggle follows the real proxy state even
        // if the label shown is out of date.
        AlbumPlayerHelper.enableProxy(!AlbumPlayerHelper.isProxyRunning())
    }
}
