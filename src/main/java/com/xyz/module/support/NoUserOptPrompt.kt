/*
 * Opens a prompt activity after a configured number of minutes without user input. init hooks
 * window callbacks and starts the first countdown. Each key press and each window focus change
 * restarts that single countdown on the main-thread handler. Other input does not reset it.
 */
package com.xyz.module.support

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.Window
import com.xyz.module.support.window_hack.DefaultHackerCallback
import com.xyz.module.support.window_hack.WindowCallbackHacker

object NoUserOptPrompt {

    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    private fun scheduleTimeout(context: Context) {
        // Clearing every pending message on this handler keeps at most one countdown alive.
        handler.removeCallbacksAndMessages(null)
        // The resource is in minutes. For example, 5 becomes 5 * 60 * 1000 = 300000 ms.
        val timeout = context.resources.getInteger(R.integer.no_opt_timeout_min) * 60 * 1000L
        handler.postDelayed({
            val promptIntent = Intent(context, NoUserOptPromptActivity::class.java)
            // The context is the Application, not an Activity, so a new task is needed to start
            // the activity.
            promptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(promptIntent)
        }, timeout)
    }

    fun init(application: Application) {
        WindowCallbackHacker.register(application)
        WindowCallbackHacker.addCallback(object : DefaultHackerCallback() {
            override fun onKeyEvent(window: Window, keyEvent: KeyEvent) {
                if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                    scheduleTimeout(application)
                }
            }

            override fun onWindowFocusChanged2(window: Window, hasFocus: Boolean) {
                scheduleTimeout(application)
            }
        })
        scheduleTimeout(application)
    }
}
