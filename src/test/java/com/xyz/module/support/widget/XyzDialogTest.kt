/*
 * Checks that XyzDialog's builder lays out the title, the message and one button per Clickable,
 * binds each button through onBind with its label, and keeps the dialog non-cancelable. A press
 * reaches that Clickable's onClick, which receives the builder as its dialog and dismisses it
 * once.
 */
package com.xyz.module.support.widget

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.xyz.module.support.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class XyzDialogTest {

    @Test
    fun buttonsGetTheirLabelsAndAPressReachesItsClickable() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var pressed: XyzDialog? = null
        var bound: Button? = null
        var dismissed = 0
        // The builder is kept because onClick is expected to receive this same object, not the
        // value that build returns.
        val builder = XyzDialog.create(activity)
            .setTitle(R.string.prompt)
            .setMessage("message")
            .setCancelable(false)
            .setOnDismissListener { dismissed++ }
            .addButton(object : XyzDialog.Clickable<Button>() {
                override fun getLabel(context: Context?) = "OK"

                override fun onClick(dialog: XyzDialog?, view: View?, clickable: XyzDialog.Clickable<*>?) {
                    pressed = dialog
                    dialog?.dismiss()
                }

                override fun onBind(view: Button?) {
                    bound = view
                }
            })
            .addButton(object : XyzDialog.Clickable<Button>() {})
        val dialog = builder.build()
        dialog.show()

        assertEquals(activity.getString(R.string.prompt), dialog.findViewById<TextView>(R.id.xyz_dialog_title).text.toString())
        assertEquals("message", dialog.findViewById<TextView>(R.id.xyz_dialog_message).text.toString())
        val buttons = dialog.findViewById<LinearLayout>(R.id.xyz_dialog_buttons)
        // Two buttons, the second coming from the Clickable with no overrides.
        assertEquals(2, buttons.childCount)
        // onBind received the first child of the button row, so the label and the click apply to
        // that view.
        assertSame(buttons.getChildAt(0), bound)
        assertEquals("OK", bound!!.text.toString())
        assertFalse(shadowOf(dialog).isCancelable)

        // A button without its own handling leaves the dialog open.
        buttons.getChildAt(1).performClick()
        assertTrue(dialog.isShowing)
        bound!!.performClick()
        // Idling lets the dismiss listener run, because a Dialog delivers its dismissal through
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(builder, pressed)
        assertFalse(dialog.isShowing)
        // Exactly one dismissal, from the onClick of the OK button.
        assertEquals(1, dismissed)
    }
}
