/*
 * Provides a dialog button labelled from the activity's resources. A click runs the base Clickable
 * handling, then launches the given intent action with autoStart set to true.
 */
package com.callara.vlive.ui.activity

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import com.callara.vlive.lib.R
import com.xyz.module.support.widget.XyzDialog

/**
 * TvBus初始化超时弹框按钮
 * 跳转到指定app
 */
class TvTesterJumpTimeoutClickable(
    private val action: String, private val activity: LivePlayerActivity
) : XyzDialog.Clickable<Button>() {
    override fun getLabel(context: Context?): String {
        return activity.getString(R.string.jump_tvtester)
    }

    override fun onClick(dialog: XyzDialog?, view: View?, clickable: XyzDialog.Clickable<*>?) {
        super.onClick(dialog, view, clickable)
        // The launch is the same as the init-error button: same label, extra and flag; only the
        // dialog it sits in differs.
        val intent = Intent(action).apply {
            putExtra("autoStart",true)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        activity.startActivity(intent)
    }
}
