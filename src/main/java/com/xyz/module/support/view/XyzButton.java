/*
 * Makes a button grow to 110% of its size when it gains focus and shrink back to 100% when it
 * loses it, animating over 300 ms with an overshoot so the scale passes its target briefly before
 * settling.
 */
package com.xyz.module.support.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;

public class XyzButton extends AppCompatButton {

    private ViewPropertyAnimatorCompat animator;
    /**
     * One interpolator is shared by every animation of this button.
     */
    private Interpolator interpolator = new OvershootInterpolator();

    public XyzButton(Context context) {
        super(context);
    }

    public XyzButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XyzButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Canceling the running animation before starting the next stops a quick focus change from
        // letting two animations fight; the new one starts from whatever scale the view has
        // reached.
        if (animator != null)
            animator.cancel();
        ViewPropertyAnimatorCompat animatorCompat = ViewCompat.animate(this);
        animatorCompat.scaleX(focused ? 1.1f : 1f);
        // Gives the same value as scaleX: 1.1 when focused, 1 otherwise.
        animatorCompat.scaleY(!focused ? 1f : 1.1f);
        animatorCompat.setDuration(300);
        animatorCompat.setInterpolator(interpolator);

        animator = animatorCompat;

        animator.start();

    }
}
