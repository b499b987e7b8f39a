/*
 * Tests the helper hooks: opening an external network-inspection activity, and a popup prompt that
 * appears after repeated records. The first test resolves the inspection intent through
 * Robolectric's package manager before and after an activity is registered for it. The second
 * shows the prompt in a real activity's window and checks its dismissal through the shadow
 * application's latest popup window.
 */
package com.xyz.module.helper.support

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HelperSupportTest {

    @Test
    fun opensTheInspectionHelperOnlyWhenInstalled() {
        val context = RuntimeEnvironment.getApplication()
        // With no activity resolving the inspection action, openInspection returns false and
        // starts nothing.
        assertFalse(HelperSupport.openInspection(context))

        val info = ResolveInfo().apply {
            activityInfo = ActivityInfo().apply {
                packageName = "com.xyz.tester"
                name = "com.xyz.tester.InspectionActivity"
            }
        }
        // Registers an activity for the inspection action, so the intent now resolves to
        // com.xyz.tester.
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent("com.xyz.tester.NETWORK_INSPECTION"), info)
        val key = HelperSupport.buildLiveKey("p", "c", "u")
        assertTrue(HelperSupport.openInspection(context, testPayload = key))
        val started = shadowOf(context).nextStartedActivity
        assertEquals(ComponentName("com.xyz.tester", "com.xyz.tester.InspectionActivity"), started.component)
        // buildLiveKey("p", "c", "u") gives "live|p|u|c": the last two arguments swap places in
        // the key.
        assertEquals("live|p|u|c", started.getStringExtra("testPayload"))
        assertTrue(started.getBooleanExtra("autoStart", false))
    }

    @Test
    fun promptShowsAfterRepeatedRecordsAndStaysMutedTodayAfterDontRemind() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val anchor = FrameLayout(activity).also { activity.setContentView(it) }
        val prompt = NetworkTestPromptWindow(anchor)

        prompt.recordAndMaybeShow("payload", -1, 2, 60_000)
        // One record is not enough, so no popup exists yet.
        assertNull(shadowOf(activity.application).latestPopupWindow)
        // The second record of the same payload within the 60000 window shows the prompt.
        prompt.recordAndMaybeShow("payload", -1, 2, 60_000)
        val window = shadowOf(activity.application).latestPopupWindow
        assertTrue(window.isShowing)

        window.contentView.findViewById<android.view.View>(R.id.fic_set_dont_remind).performClick()
        assertFalse(window.isShowing)
        // After dont-remind, a later show call leaves the window hidden.
        prompt.show("payload", -1)
        assertFalse(window.isShowing)
    }
}
