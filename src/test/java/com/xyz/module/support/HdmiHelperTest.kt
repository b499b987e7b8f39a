/*
 * Checks that HdmiHelper follows the boolean state extra of the HDMI_PLUGGED broadcast and counts
 * as connected before any event. It also checks that both the registered listener and the state
 * callback are told only when the state actually changes.
 */
package com.xyz.module.support

import android.app.Application
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HdmiHelperTest {

    @Test
    fun followsHdmiPlugEventsAndTellsListenersOfEachChange() {
        val app = RuntimeEnvironment.getApplication()
        HdmiHelper.init(app)
        val states = mutableListOf<Boolean>()
        val callbackStates = mutableListOf<Boolean>()
        HdmiHelper.addOnHdmiStateChangedListener(object : HdmiHelper.OnHdmiStateChangedListener {
            override fun onStateChanged(state: Boolean) {
                states += state
            }
        })
        HdmiHelper.setStateCallback { callbackStates += it }
        // No event yet counts as connected.
        assertTrue(HdmiHelper.isHdmiConnected)

        // Sends the broadcast and idles the main looper, so the receiver runs before the next
        // assertion.
        fun plug(state: Boolean) {
            app.sendBroadcast(Intent("android.intent.action.HDMI_PLUGGED").putExtra("state", state))
            shadowOf(Looper.getMainLooper()).idle()
        }
        plug(false)
        assertFalse(HdmiHelper.isHdmiConnected)
        // The state is already false, so this second false must reach neither the listener nor the
        // callback.
        plug(false)
        plug(true)
        assertTrue(HdmiHelper.isHdmiConnected)
        // A repeated state is no change.
        assertEquals(listOf(false, true), states)
        assertEquals(listOf(false, true), callbackStates)
    }
}
