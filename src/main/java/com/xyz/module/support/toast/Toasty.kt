/*
 * Every public function ends in custom. custom inflates a TextView from support_toast_layout, sets
 * the message, gives it a rounded GradientDrawable filled with one colour resource, and makes it
 * the view of a new Toast. Each resource-id overload looks up the string and passes it to the
 * CharSequence overload of the same look. The short helpers makeText, make, makeTextRes and
 * showText use the normal look, and errorText uses the error look. Nothing is shown here: the
 * Toast is only built and returned.
 */
package com.xyz.module.support.toast

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.xyz.module.support.R

/**
 * Toasts in five looks (normal, info, success, warning, error): the text on a rounded block of the
 * look's colour. Each call returns the Toast, which the caller shows.
 */
object Toasty {

    /**
     * The duration defaults to Toast.LENGTH_SHORT, and JvmOverloads also gives Java callers a form
     * without it.
     */
    @JvmStatic
    @JvmOverloads
    fun normal(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast =
        custom(context, message, R.color.support_toast_normal, duration)

    /**
     * getString throws if the id names no string resource, before any view is built.
     */
    @JvmStatic
    @JvmOverloads
    fun normal(context: Context, @StringRes message: Int, duration: Int = Toast.LENGTH_SHORT): Toast =
        normal(context, context.getString(message), duration)

    @JvmStatic
    @JvmOverloads
    fun info(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast =
        custom(context, message, R.color.support_toast_info, duration)

    @JvmStatic
    @JvmOverloads
    fun info(context: Context, @StringRes message: Int, duration: Int = Toast.LENGTH_SHORT): Toast =
        info(context, context.getString(message), duration)

    @JvmStatic
    @JvmOverloads
    fun success(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast =
        custom(context, message, R.color.support_toast_success, duration)

    @JvmStatic
    @JvmOverloads
    fun success(context: Context, @StringRes message: Int, duration: Int = Toast.LENGTH_SHORT): Toast =
        success(context, context.getString(message), duration)

    @JvmStatic
    @JvmOverloads
    fun warning(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast =
        custom(context, message, R.color.support_toast_warning, duration)

    @JvmStatic
    @JvmOverloads
    fun warning(context: Context, @StringRes message: Int, duration: Int = Toast.LENGTH_SHORT): Toast =
        warning(context, context.getString(message), duration)

    @JvmStatic
    @JvmOverloads
    fun error(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT): Toast =
        custom(context, message, R.color.support_toast_error, duration)

    @JvmStatic
    @JvmOverloads
    fun error(context: Context, @StringRes message: Int, duration: Int = Toast.LENGTH_SHORT): Toast =
        error(context, context.getString(message), duration)

    /** An error toast for a text already built by the caller. */
    @JvmStatic
    fun errorText(context: Context, message: CharSequence, duration: Int): Toast = error(context, message, duration)

    /** A plain toast in the normal look. */
    @JvmStatic
    fun makeText(context: Context, message: CharSequence, duration: Int): Toast = normal(context, message, duration)

    @JvmStatic
    fun makeText(context: Context, @StringRes message: Int, duration: Int): Toast = normal(context, message, duration)

    /**
     * makeTextRes and make take the default short duration from normal.
     */
    @JvmStatic
    fun makeTextRes(context: Context, @StringRes message: Int): Toast = normal(context, message)

    @JvmStatic
    fun make(context: Context, message: CharSequence): Toast = normal(context, message)

    @JvmStatic
    fun showText(context: Context, message: CharSequence, duration: Int): Toast = normal(context, message, duration)

    @SuppressLint("InflateParams")
    private fun custom(context: Context, message: CharSequence, @ColorRes color: Int, duration: Int): Toast {
        // The view is inflated with no parent, so the layout's root must be a TextView or the cast
        // fails. The lint warning about a null root is suppressed for this reason.
        val view = LayoutInflater.from(context).inflate(R.layout.support_toast_layout, null) as TextView
        view.text = message
        view.background = GradientDrawable().apply {
            // 12 dp in pixels: on a screen of density 2, the corners get a 24 px radius.
            cornerRadius = 12 * context.resources.displayMetrics.density
            // Resources.getColor without a theme reads the colour resource for the current
            // configuration.
            setColor(context.resources.getColor(color))
        }
        // The Toast is created with the application context when one exists, and otherwise with
        // the given context.
        return Toast(context.applicationContext ?: context).apply {
            this.duration = duration
            // A custom view can only be set through the deprecated Toast.setView, hence the
            // suppression.
            @Suppress("DEPRECATION")
            this.view = view
        }
    }
}
