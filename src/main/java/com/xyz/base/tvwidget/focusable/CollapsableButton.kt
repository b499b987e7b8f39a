/*
 * Inflates a text-and-icon layout into the focusable container and applies the CollapsableButton
 * attributes: pixel text size defaulting to 24, text, text color, and an icon tinted by that color
 * unless disabled. The text's start margin copies the container's end padding, and breath
 * animation and focus frame are turned off.
 */
package com.xyz.base.tvwidget.focusable

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.DrawableCompat

import com.xyz.base.tvwidget.R

class CollapsableButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FocusableItemContainer(context, attrs, defStyleAttr) {

    init {

        LayoutInflater.from(context).inflate(R.layout.layout_collapsable_button, this, true)

        context.obtainStyledAttributes(attrs, R.styleable.CollapsableButton).apply {
            // textSize
            findViewById<AppCompatTextView>(R.id.tv_text).setTextSize(
                TypedValue.COMPLEX_UNIT_PX, getDimension(R.styleable.CollapsableButton_textSize, 24f)
            )

            // text
            (findViewById(R.id.tv_text) as TextView).text =
                getText(R.styleable.CollapsableButton_text)

            // textColor
            val textColor = getColorStateList(R.styleable.CollapsableButton_textColor)
            if (textColor != null) findViewById<AppCompatTextView>(R.id.tv_text).setTextColor(textColor)

            // icon
            (getDrawable(R.styleable.CollapsableButton_icon))?.also {
                // If textColor is absent, the tint list passed is null; the apply below is not
                // null-safe, so a missing icon still sets the image to null.
                if (getBoolean(R.styleable.CollapsableButton_iconTintByTextColor, true)) {
                    DrawableCompat.setTintList(it, textColor)
                }
            }.apply {
                (findViewById(R.id.iv_icon) as AppCompatImageView).setImageDrawable(this)
            }

            // Recycled only after every attribute, including the icon, has been read.
            recycle()

        }

        (findViewById<TextView>(R.id.tv_text).layoutParams as LayoutParams).apply {
            marginStart = paddingEnd
        }

        setBreathAnimationEnabled(false)
        setFocusFrameEnabled(false)
    }
}
