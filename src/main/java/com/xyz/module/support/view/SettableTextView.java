/*
 * Sizes a text view's compound drawables to a width and height set in XML and tints them with the
 * text's color states. The constructor reads both dimensions, wraps and tints each of the four
 * drawables, sets their bounds when both sizes are given, and puts them back.
 */
package com.xyz.module.support.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.graphics.drawable.DrawableCompat;

import com.xyz.module.support.R;

public class SettableTextView extends AppCompatTextView {

    /**
     * Holds -1 when the attribute is absent; the value is only read in the constructor.
     */
    private int drawableWidth;
    private int drawableHeight;

    public SettableTextView(Context context) {
        this(context, null);
    }

    private void setDrawableBounds(int width, int height, Drawable... drawables) {
        for (Drawable drawable : drawables) {
            // Bounds change only when both sizes are set; with either one missing (-1) each
            // drawable keeps the bounds it already has.
            if (drawable == null || width == -1 || height == -1) continue;
            drawable.setBounds(0, 0, width, height);
        }
    }

    public SettableTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettableTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettableTextView);
        drawableWidth = a.getDimensionPixelSize(R.styleable.SettableTextView_drawableWidth, -1);
        drawableHeight = a.getDimensionPixelSize(R.styleable.SettableTextView_drawableHeight, -1);
        // getCompoundDrawables returns four entries in the order left, top, right, bottom, which
        // is the order setCompoundDrawables takes below.
        Drawable[] drawables = new Drawable[getCompoundDrawables().length];
        for (int i = 0; i < getCompoundDrawables().length; i++) {
            Drawable drawable = getCompoundDrawables()[i];
            if (drawable != null) {
                // Wrapping lets the tint apply through DrawableCompat on every API level.
                drawables[i] = DrawableCompat.wrap(drawable);
                // The tint follows the text's color state list, so the icons change color together
                // with the text, for example when pressed or disabled.
                DrawableCompat.setTintList(drawables[i], getTextColors());
            }
        }
        setDrawableBounds(drawableWidth, drawableHeight, drawables);
        // setCompoundDrawables uses each drawable's current bounds, so drawableWidth 24px and
        // drawableHeight 24px draw every icon at 24 by 24 px.
        setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3]);

        a.recycle();
    }
}
