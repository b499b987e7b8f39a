/*
 * Checks the idle prompt. After init, no key for the number of minutes in no_opt_timeout_min
 * starts NoUserOptPromptActivity, and a key through the activity's window callback restarts that
 * countdown. The prompt's non-cancelable dialog offers Restart and Close, ignores Back, and closes
 * on Restart.
 */
package com.xyz.module.support

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.widget.Button
import android.widget.LinearLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NoUserOptPromptTest {

    @Test
    fun promptOpensAfterTheIdleTimeAndEachKeyRestartsTheCountdown() {
        val app = RuntimeEnvironment.getApplication()
        NoUserOptPrompt.init(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The resource holds minutes, and wrapping it in a Duration keeps the test in step with
        // whatever value it has.
        val timeout = Duration.ofMinutes(app.resources.getInteger(R.integer.no_opt_timeout_min).toLong())
        val looper = shadowOf(Looper.getMainLooper())

        looper.idleFor(timeout.minusSeconds(1))
        // A key through the hooked window callback restarts the countdown.
        activity.window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        // After the key, another timeout minus one second passes. Had the key not restarted the
        // countdown, almost two timeouts would have elapsed and the prompt would already have
        // started.
        looper.idleFor(timeout.minusSeconds(1))
        assertNull(shadowOf(app).nextStartedActivity)

        // Two more seconds put the clock one second past the timeout, counted from the key.
        looper.idleFor(Duration.ofSeconds(2))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(NoUserOptPromptActivity::class.java.name, started.component!!.className)

        // The prompt offers Restart and Close, and Back does not leave it.
        val prompt = Robolectric.buildActivity(NoUserOptPromptActivity::class.java, started).setup().get()
        val dialog = ShadowDialog.getLatestDialog()
        val buttons = dialog.findViewById<LinearLayout>(R.id.xyz_dialog_buttons)
        assertEquals(listOf("Restart", "Close"), (0 until buttons.childCount).map { (buttons.getChildAt(it) as Button).text.toString() })
        assertFalse(shadowOf(dialog).isCancelable)
        prompt.onBackPressed()
        assertFalse(prompt.isFinishing)
        // Restart hands over to the restart and closes the prompt.
        buttons.getChildAt(0).performClick()
        assertFalse(dialog.isShowing)
    }
}
