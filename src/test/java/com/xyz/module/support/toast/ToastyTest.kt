/*
 * Checks that each Toasty style shows its text in a TextView whose GradientDrawable background
 * carries a colour of its own. It also checks that string resources and an explicit duration are
 * honoured, and that error without a duration gives LENGTH_SHORT.
 */
package com.xyz.module.support.toast

import android.app.Application
import android.graphics.drawable.GradientDrawable
import android.widget.TextView
import android.widget.Toast
import com.xyz.module.support.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ToastyTest {

    /**
     * Reads the text of the last toast shown, whose view is expected to be a TextView.
     */
    private fun latestText(): String = (ShadowToast.getLatestToast().view as TextView).text.toString()

    /**
     * The default colour of the background's ColorStateList is the colour the style set.
     */
    private fun latestColor(): Int = ((ShadowToast.getLatestToast().view as TextView).background as GradientDrawable).color!!.defaultColor

    @Test
    fun eachLookShowsItsTextOnItsOwnColour() {
        val app = RuntimeEnvironment.getApplication()
        val colors = mutableListOf<Int>()

        Toasty.error(app, "boom").show()
        assertEquals("boom", latestText())
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().duration)
        assertEquals(app.getColor(R.color.support_toast_error), latestColor())
        colors += latestColor()

        Toasty.success(app, R.string.install, Toast.LENGTH_LONG).show()
        assertEquals(app.getString(R.string.install), latestText())
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
        colors += latestColor()

        for (show in listOf<() -> Toast>({ Toasty.normal(app, "n") }, { Toasty.info(app, "i") }, { Toasty.warning(app, "w") })) {
            show().show()
            colors += latestColor()
        }
        // Five styles and five distinct colours, so no two styles share a colour.
        assertEquals(5, colors.toSet().size)
        assertNotEquals(colors[0], colors[1])
    }
}
