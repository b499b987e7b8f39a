/*
 * Runnable that sets the view it holds to enabled when it runs.
 */
package com.callara.vlive.ui.activity

import android.view.View

internal class ViewEnableRunnable(private val view: View) : Runnable {
    override fun run() {
        view.isEnabled = true
    }
}
