/*
 * Checks several support views built from attribute sets. A four-box VerificationCodeView moves
 * typed digits from its EditText into boxes and deletion clears the last one.
 * TitledConstraintLayout shows its title attribute, DateTextView formats the current date with its
 * pattern, and XyzButton scales up when focused.
 */
package com.xyz.module.support.view

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import com.xyz.module.support.R
import com.xyz.module.support.view.codeview.VerificationCodeView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupportViewsTest {

    /**
     * A fresh, set-up activity for each test, since JUnit makes a new instance of the class for
     * every test.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun verificationCodeViewMovesTypedDigitsIntoItsBoxesAndBackspaceClearsTheLast() {
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.icv_et_number, "4")
            .addAttribute(R.attr.icv_et_pwd, "true")
            .addAttribute(R.attr.icv_et_text_color, "#FFFFFFFF")
            .build()
        val view = VerificationCodeView(activity, attrs)
        activity.setContentView(view)
        val input = view.editText

        // Typed text leaves the EditText and lands in the boxes: 1 and 2 first, then 3 and 4.
        input.setText("12")
        input.setText("345")
        // Four boxes: the fifth digit finds no empty box.
        assertEquals(4, view.etNumber)
        assertEquals("1234", view.inputContent)
        assertEquals("", input.text.toString())

        // A DEL key event clears the last filled box, so 1234 becomes 123.
        input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        assertEquals("123", view.inputContent)
        // A keyboard's deletion through the input connection clears the last box as well.
        input.onCreateInputConnection(EditorInfo())!!.deleteSurroundingText(1, 0)
        assertEquals("12", view.inputContent)

        view.clearContent()
        assertEquals("", view.inputContent)
    }

    @Test
    fun titledLayoutDateTextAndButtonShowWhatTheyAreGiven() {
        val titled = TitledConstraintLayout(
            activity, Robolectric.buildAttributeSet().addAttribute(R.attr.title, "Settings").build()
        )
        val title = titled.findCachedView(R.id.tv_title) as SettableTextView
        assertEquals("Settings", title.text.toString())

        val date = DateTextView(
            activity, Robolectric.buildAttributeSet().addAttribute(R.attr.dateFormat, "yyyy").build()
        )
        // The expected text is built with the same pattern at test time, so it matches the current
        // year.
        assertEquals(SimpleDateFormat("yyyy").format(Date()), date.text.toString())

        // The button grows to 1.1 while it has the focus.
        val button = XyzButton(activity)
        button.isFocusable = true
        activity.setContentView(button)
        button.requestFocus()
        // Idling for a second lets the focus change run to its end value.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(1.1f, button.scaleX, 0.001f)
    }
}
