/*
 * Checks that a key sequence registered for an activity fires its action only when typed in order
 * through the hooked window callback. BackdoorWindow then shows a popup over the target view that
 * lists both queued and later messages, and detaching the activity unhooks the callback.
 */
package com.xyz.module.support.backdoor

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.xyz.module.support.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BackdoorTest {

    @Test
    fun keySequenceThroughTheWindowHookOpensTheBackdoorWindowWithItsLog() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The target anchors the backdoor window to the activity's decor view.
        val target = object : BackdoorWindow.BackdoorTarget {
            override fun getView(): View = activity.window.decorView
        }
        var hits = 0
        Backdoor.getBackdoorForActivity(activity).registerKeys(
            intArrayOf(KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_9)
        ) {
            hits++
            BackdoorWindow.toggle(target)
        }
        // Sends a down event and an up event for each key, as a real key press would.
        fun press(vararg codes: Int) = codes.forEach {
            activity.window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
            activity.window.callback.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        }

        // A wrong key in the middle drops what was typed so far.
        press(KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_1)
        assertEquals(0, hits)
        press(KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_9)
        assertEquals(1, hits)

        BackdoorWindow.sendMessage(target, "first")
        // The window opens 16 ms later and then takes the queued message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertTrue(BackdoorWindow.isTargetShowing(target))
        BackdoorWindow.log("second")
        shadowOf(Looper.getMainLooper()).idle()

        // Robolectric records the latest popup window, and its list holds the queued message and
        // the logged one, so two rows.
        val list = shadowOf(activity.application).latestPopupWindow.contentView
            .findViewById<RecyclerView>(R.id.rcv_msg_list)
        assertEquals(2, list.adapter!!.itemCount)

        // Detaching restores the window's own callback: the sequence no longer fires.
        Backdoor.detachActivity(activity)
        press(KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_9)
        assertEquals(1, hits)
        // Closes the target's window at the end of the test.
        BackdoorWindow.destroy(target)
    }
}
