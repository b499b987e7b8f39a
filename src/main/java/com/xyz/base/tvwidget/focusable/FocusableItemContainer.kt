/*
 * Provides a focusable TV item container: a ConstraintLayout that adds a focus-frame child at
 * index 0 and reacts to focus changes. On gaining focus it shows the frame and scales to 1.1 with
 * an overshoot. Once that animation ends it may start a looping breath scale. On losing focus it
 * hides the frame and scales back to 1. Children can set a visibility per focus state through the
 * nested LayoutParams, which generateLayoutParams reads and onFocusChanged and onViewAdded apply.
 * Drawing order and elevation keep the frame above the other children, and onMeasure can derive
 * one side from constraintsRatio.
 */
package com.xyz.base.tvwidget.focusable

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Outline
import android.graphics.Rect
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewOutlineProvider
import android.view.ViewPropertyAnimator
import android.view.animation.OvershootInterpolator
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import com.xyz.base.tvwidget.R
import kotlin.jvm.JvmOverloads
import kotlin.math.roundToInt

open class FocusableItemContainer @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attr, defStyleAttr) {

    /**
     * Held so each new focus or unfocus animation can cancel the one still running.
     */
    private var focusAnimator: ViewPropertyAnimator? = null
    private var attachListener: AttachListener? = null
    private var visibilityListener: ((Boolean) -> Unit)? = null

    /**
     * Looping scale set built by startBreathAnimation. It is cancelled when a scale animation
     * starts or is cancelled, when focus is lost and when the view detaches.
     */
    private var breathAnimator: Animator? = null

    /**
     * Width divided by height, parsed from mConstraintsRatio. The default "-1:-1" gives 1.0;
     * onMeasure uses it only after isValidRatio accepts the string.
     */
    private var constraintsRatioValue = 0f
    private var ignoreFocusChange = false
    /**
     * Every assignment, including the one in init, re-parses through parseRatio. The string must
     * therefore be two numbers separated by a colon, or the assignment throws.
     */
    private var mConstraintsRatio: String = "-1:-1"
        set(value) {
            field = value
            constraintsRatioValue = parseRatio(value)
        }
    /**
     * Assigning an equal string does nothing; a new one calls requestLayout so onMeasure derives
     * the missing side again.
     */
    var constraintsRatio: String
        get() = mConstraintsRatio
        set(value) {
            if (value != mConstraintsRatio) {
                mConstraintsRatio = value
                requestLayout()
            }
        }

    private val overshootInterpolator = OvershootInterpolator(3f)

    /**
     * This is the same OvershootInterpolator(3f) instance, so the unfocus path and the
     * disabled-animation path also overshoot slightly past 1.
     */
    private val focusInterpolator = overshootInterpolator

    private var focusFrameEnabled = false
    private var focusAnimationEnabled = false
    private var elevationEnabled = false
    private var breathAnimationEnabled = false

    private var focusFrameLeftWidth = 0
    private var focusFrameTopHeight = 0
    private var focusFrameRightWidth = 0
    private var focusFrameBottomHeight = 0

    private val focusFrame: FocusFrame

    class LayoutParams : ConstraintLayout.LayoutParams {
        /**
         * -1 means unset. Only VISIBLE or INVISIBLE values are ever applied, so any other value
         * leaves the child's own visibility alone.
         */
        var focusedVisibility: Int = -1
        var unfocusedVisibility: Int = -1

        constructor(width: Int, height: Int) : super(width, height)
        constructor(source: ConstraintLayout.LayoutParams?) : super(source)
    }

    init {
        val ta = context.obtainStyledAttributes(attr, R.styleable.FocusableItemContainer, defStyleAttr, 0)

        focusFrameEnabled = ta.getBoolean(R.styleable.FocusableItemContainer_enableFocusFrame, true)
        focusAnimationEnabled = ta.getBoolean(R.styleable.FocusableItemContainer_enableFocusAnimation, true)
        elevationEnabled = ta.getBoolean(R.styleable.FocusableItemContainer_enableFocusAnimation, false)
        breathAnimationEnabled = ta.getBoolean(R.styleable.FocusableItemContainer_enableBreathAnimation, false)
        val innerForeground = ta.getBoolean(R.styleable.FocusableItemContainer_enableInnerForeground, true)
        mConstraintsRatio = ta.getString(R.styleable.FocusableItemContainer_constraintsRatio) ?: "-1:-1"

        // Default frame inset of 36 dp in pixels: density 1.5 gives 54 px, density 3 gives 108 px.
        val defaultFrameWidth = resources.displayMetrics.density / 1.5f * 54f

        // The shared focusFrameWidthAndHeight value seeds all four sides. Each per-side attribute
        // below overrides its own side and falls back to that shared value.
        focusFrameLeftWidth = ta.getDimension(
            R.styleable.FocusableItemContainer_focusFrameWidthAndHeight,
            defaultFrameWidth
        ).roundToInt()
        focusFrameTopHeight = focusFrameLeftWidth
        focusFrameRightWidth = focusFrameLeftWidth
        focusFrameBottomHeight = focusFrameLeftWidth

        focusFrameLeftWidth =
            ta.getDimension(R.styleable.FocusableItemContainer_focusFrameLeftWidth, focusFrameLeftWidth.toFloat())
                .roundToInt()
        focusFrameTopHeight =
            ta.getDimension(R.styleable.FocusableItemContainer_focusFrameTopHeight, focusFrameTopHeight.toFloat())
                .roundToInt()
        focusFrameRightWidth =
            ta.getDimension(R.styleable.FocusableItemContainer_focusFrameRightWidth, focusFrameRightWidth.toFloat())
                .roundToInt()
        focusFrameBottomHeight =
            ta.getDimension(R.styleable.FocusableItemContainer_focusFrameBottomHeight, focusFrameBottomHeight.toFloat())
                .roundToInt()

        // The frame is built and added at index 0, before any inflated children, so it starts at
        // the bottom of the child list. getChildDrawingOrder and onViewAdded lift it above the
        // rest.
        focusFrame = FocusFrame(context).also { frame: FocusFrame ->
            val focusFrame = ta.getDrawable(R.styleable.FocusableItemContainer_focusFrame) ?: ResourcesCompat.getDrawable(
                frame.resources,
                R.drawable.focus,
                context.theme
            )

            val focusAnchor = ta.getResourceId(R.styleable.FocusableItemContainer_focusAnchor, View.NO_ID)
            frame.setBackgroundWithInsets(
                focusFrame,
                focusFrameLeftWidth,
                focusFrameTopHeight,
                focusFrameRightWidth,
                focusFrameBottomHeight
            )
            frame.anchor = focusAnchor
            frame.setRippleEnabled(innerForeground)
            addView(frame, 0)
        }

        ta.recycle()

        // Descendants get focus first; the container takes focus itself only when none of them
        // does.
        descendantFocusability = FOCUS_AFTER_DESCENDANTS

        isFocusable = true
        isFocusableInTouchMode = true

        // Lets children, such as the focus frame, draw beyond this container's bounds and padding.
        clipChildren = false
        clipToPadding = false

        // Each of these setters calls updateFocusState, which touches focusFrame, so they must run
        // after the frame exists. The view is not focused yet, so each call takes the unfocus path
        // and hides the frame.
        setFocusAnimationEnabled(focusAnimationEnabled)
        setFocusFrameEnabled(focusFrameEnabled)
        setElevationEnabled(elevationEnabled)

        // Required for getChildDrawingOrder to be called while children are drawn.
        isChildrenDrawingOrderEnabled = true

        accessibilityDelegate = null
    }

    companion object {
        /**
         * Splits on ':' and divides the two parts: "16:9" gives 1.778. A string without a colon
         * throws IndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
         */
        fun parseRatio(ratioConstraints: String): Float {
            val parts = ratioConstraints.split(":")
            return parts[0].toFloat() / parts[1].toFloat()
        }

        /**
         * Accepts exactly two non-negative integer parts. "16:9" passes, while "-1:-1", "16:9.5"
         * and "4:3:1" are rejected.
         */
        fun isValidRatio(ratioConstraints: String): Boolean {
            val parts = ratioConstraints.split(":")
            if (parts.size != 2) return false
            val w = parts[0].toIntOrNull() ?: -1
            val h = parts[1].toIntOrNull() ?: -1
            return w >= 0 && h >= 0
        }
    }

    /**
     * Sets frame visibility from focusFrameEnabled, cancels any running scale, then animates over
     * 300 ms. The target is 1.1 when focus animation is on and 1 otherwise. In both branches the
     * breath loop stops while scaling and restarts from onAnimationEnd.
     */
    private fun animateFocusScale() {
        updateFrameVisibility()
        // Cancelling calls the previous listener's onAnimationCancel, which stops any breath loop.
        focusAnimator?.cancel()
        if (focusAnimationEnabled) {
            focusAnimator = animate()
                .scaleX(1.1f)
                .scaleY(1.1f)
                .setDuration(300)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {
                        stopBreathAnimation()
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        startBreathAnimation()
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                        stopBreathAnimation()
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }
                })
                .setInterpolator(overshootInterpolator)
            focusAnimator?.start()
        } else {
            focusAnimator = animate()
                .scaleX(1f)
                .scaleY(1f)
                .setInterpolator(focusInterpolator)
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationStart(animation: Animator?) {
                        stopBreathAnimation()
                    }

                    override fun onAnimationEnd(animation: Animator?) {
                        startBreathAnimation()
                    }

                    override fun onAnimationCancel(animation: Animator?) {
                        stopBreathAnimation()
                    }

                    override fun onAnimationRepeat(animation: Animator?) {
                    }
                })
                .setDuration(300)
            focusAnimator?.start()
        }
    }

    /**
     * Hides the frame at once and scales back to 1 over 300 ms. Its listener only stops the breath
     * loop, so no breath loop restarts after focus is lost.
     */
    private fun animateUnfocusScale() {
        stopBreathAnimation()
        focusFrame.visibility = View.INVISIBLE
        focusAnimator?.cancel()
        focusAnimator = animate()
            .scaleX(1f)
            .scaleY(1f)
            .setInterpolator(focusInterpolator)
            .setListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator?) {
                    stopBreathAnimation()
                }

                override fun onAnimationEnd(animation: Animator?) {
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationRepeat(animation: Animator?) {
                }
            })
            .setDuration(300)
        focusAnimator!!.start()
    }

    /**
     * Re-applies the focus or unfocus animation for the current focus state. The setters and
     * onAttachedToWindow call it so option changes take effect at once. It does nothing while
     * ignoreFocusChange is set.
     */
    private fun updateFocusState() {
        if (ignoreFocusChange) return

        if (isFocused) {
            animateFocusScale()
        } else {
            animateUnfocusScale()
        }
    }

    private fun updateFrameVisibility() {
        if (focusFrameEnabled) {
            focusFrame.visibility = View.VISIBLE
        } else {
            focusFrame.visibility = View.INVISIBLE
        }
    }

    /**
     * Builds a new set each time, starting from the current scale, so after a focus scale of 1.1
     * it pulses between 1.1 and 1.15. The set waits 10 s, then each child runs 4 s per cycle and
     * repeats until cancelled.
     */
    private fun startBreathAnimation() {
        if (!breathAnimationEnabled) return

        breathAnimator?.cancel()
        breathAnimator = AnimatorSet().apply {
            val scaleXAnimator = ObjectAnimator.ofFloat(this@FocusableItemContainer, "scaleX", scaleX, scaleX + 0.05f)
                .apply {
                    repeatCount = ValueAnimator.INFINITE
                }

            val scaleYAnimator = ObjectAnimator.ofFloat(this@FocusableItemContainer, "scaleY", scaleY, scaleY + 0.05f)
                .apply {
                    repeatCount = ValueAnimator.INFINITE
                }

            playTogether(scaleXAnimator, scaleYAnimator)
            duration = 4000
            interpolator = BreathInterpolator()
            startDelay = 10000
        }
        breathAnimator!!.start()
    }

    /**
     * Cancelling leaves scaleX and scaleY wherever the pulse stopped; the next
     * ViewPropertyAnimator run animates from that value to its target.
     */
    private fun stopBreathAnimation() {
        breathAnimator?.cancel()
    }

    fun setBreathAnimationEnabled(enabled: Boolean) {
        breathAnimationEnabled = enabled
        updateFocusState()
    }

    fun setFocusAnimationEnabled(enabled: Boolean) {
        focusAnimationEnabled = enabled
        updateFocusState()
    }

    fun setFocusFrameEnabled(enabled: Boolean) {
        focusFrameEnabled = enabled
        updateFocusState()
    }

    /**
     * Takes effect only on API 21 and above. Enabled gives an elevation of 12 px (COMPLEX_UNIT_PX
     * returns the value unchanged) and a rounded outline with a 24 px radius. Disabled gives 0 and
     * the background outline.
     */
    fun setElevationEnabled(enabled: Boolean) {
        if (Build.VERSION.SDK_INT >= 21) {
            elevation = if (enabled) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX,
                12f,
                resources.displayMetrics
            ) else 0f

            outlineProvider = if (enabled) {
                object : ViewOutlineProvider() {
                    /**
                     * Uses the container's current width and height each time the outline is
                     * requested.
                     */
                    override fun getOutline(view: View, outline: Outline) {
                        outline.setRoundRect(
                            0,
                            0,
                            this@FocusableItemContainer.width,
                            this@FocusableItemContainer.height,
                            24f
                        )
                    }
                }
            } else {
                ViewOutlineProvider.BACKGROUND
            }
            // elevationEnabled only changes on API 21 and above; below that the method just
            // refreshes the focus state.
            elevationEnabled = enabled

            invalidate()
        }

        updateFocusState()
    }

    /**
     * Wraps the ConstraintLayout params from super in the nested LayoutParams so the child's
     * constraints are kept. It then reads the two visibility attributes from the child's XML
     * attributes.
     */
    override fun generateLayoutParams(attrs: AttributeSet?): ConstraintLayout.LayoutParams? {
        val params = LayoutParams(super.generateLayoutParams(attrs))
        val ta = context.obtainStyledAttributes(attrs, R.styleable.FocusableItemContainer)

        // String codes map "0" to VISIBLE and both "1" and "2" to INVISIBLE; a missing or other
        // value leaves -1.
        params.focusedVisibility = when (ta.getString(R.styleable.FocusableItemContainer_focusedVisibility)) {
            null -> params.focusedVisibility
            "0" -> VISIBLE
            "1" -> INVISIBLE
            "2" -> INVISIBLE
            else -> params.focusedVisibility
        }

        params.unfocusedVisibility = when (ta.getString(R.styleable.FocusableItemContainer_unfocusedVisibility)) {
            null -> params.unfocusedVisibility
            "0" -> VISIBLE
            "1" -> INVISIBLE
            "2" -> INVISIBLE
            else -> params.unfocusedVisibility
        }

        ta.recycle()
        return params
    }

    // Draws the focus frame last so it stays above the other children.
    override fun getChildDrawingOrder(childCount: Int, drawingPosition: Int): Int {
        // With the frame at index k, drawing positions below k draw themselves. Positions from k
        // up to the second-to-last shift up by one to skip the frame, and the last position draws
        // the frame.
        val focusFrameIndex = indexOfChild(focusFrame)
        return when {
            // With the frame at index 0 and four children, drawing positions 0..3 return child
            // indices 1, 2, 3, 0.
            drawingPosition == childCount - 1 -> focusFrameIndex
            drawingPosition >= focusFrameIndex -> drawingPosition + 1
            else -> drawingPosition
        }
    }

    /**
     * After notifying the listener, brings scale, frame visibility and the breath loop back in
     * line with the current focus.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachListener?.onAttachedToWindow()
        updateFocusState()
    }

    /**
     * Cancels both animations so neither keeps running on a detached view; the listener is told
     * last.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        focusAnimator?.cancel()
        stopBreathAnimation()
        attachListener?.onDetachedFromWindow()
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Every child, the focus frame included, mirrors focus through isActivated before the
        // scale animation runs.
        if (!ignoreFocusChange) {
            for (i in 0 until childCount) {
                getChildAt(i)?.isActivated = gainFocus
            }

            if (gainFocus) {
                animateFocusScale()
            } else {
                animateUnfocusScale()
            }
        }

        // Holds only VISIBLE and INVISIBLE, so LayoutParams values of -1 fail the check below and
        // leave the child unchanged. This block runs even while ignoreFocusChange is set.
        val visibilities = arrayOf(VISIBLE, INVISIBLE, INVISIBLE)

        children
            .filter { it.layoutParams is LayoutParams }
            .forEach { c ->
                with(c.layoutParams as LayoutParams) {
                    if (gainFocus && focusedVisibility in visibilities) {
                        c.visibility = focusedVisibility
                    } else if (!gainFocus && unfocusedVisibility in visibilities) {
                        c.visibility = unfocusedVisibility
                    }
                }
            }
        invalidate()
    }

    // When exactly one dimension is 0 in the layout params, derive it from the other using the ratio.
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var currentWidthMeasureSpec = widthMeasureSpec
        var currentHeightMeasureSpec = heightMeasureSpec
        val widthOfLayoutParams = layoutParams.width
        val heightOfLayoutParams = layoutParams.height

        // Falls back to normal measuring when no ratio is set, when the ratio is not two
        // non-negative integers, or when both or neither layout sizes are 0. Only a single 0 side
        // is derived.
        if (constraintsRatio == "-1:-1" || !isValidRatio(constraintsRatio)
            || (widthOfLayoutParams == 0 && heightOfLayoutParams == 0)
            || (widthOfLayoutParams != 0 && heightOfLayoutParams != 0)
        ) {
            super.onMeasure(currentWidthMeasureSpec, currentHeightMeasureSpec)
            return
        }

        // Keeps each dimension's own mode. With "16:9", a height of 90 gives width 90 * 1.778 =
        // 160, and a width of 160 gives height 160 / 1.778 = 90.
        if (widthOfLayoutParams == 0) {
            // Only the size changes. If the height spec is UNSPECIFIED with size 0, the derived
            // width is 0 as well.
            currentWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                (MeasureSpec.getSize(currentHeightMeasureSpec) * constraintsRatioValue).roundToInt(),
                MeasureSpec.getMode(currentWidthMeasureSpec)
            )
        } else if (heightOfLayoutParams == 0) {
            currentHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                (MeasureSpec.getSize(currentWidthMeasureSpec) / constraintsRatioValue).roundToInt(),
                MeasureSpec.getMode(currentHeightMeasureSpec)
            )
        }

        super.onMeasure(currentWidthMeasureSpec, currentHeightMeasureSpec)
    }

    /**
     * Applies the child's focus-state visibility when it is added. The > 0 test means only
     * INVISIBLE (4) is applied here; VISIBLE (0) or unset (-1) keeps the child's own visibility.
     */
    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        val layoutParams = child?.layoutParams
        if (child != null && layoutParams is LayoutParams) {
            val isFocus = isFocused
            val visibility = when {
                isFocus && layoutParams.focusedVisibility > 0 -> layoutParams.focusedVisibility
                !isFocus && layoutParams.unfocusedVisibility > 0 -> layoutParams.unfocusedVisibility
                else -> child.visibility
            }
            child.visibility = visibility
        }
        // Only children with elevation 0 get one. Earlier children keep their elevations when a
        // child is inserted before them.
        if (child != null && Build.VERSION.SDK_INT >= 21 && child.elevation == 0f) {
            // Uses the child's index as elevation, so on API 21+ later children sit higher in Z
            // order; the frame is then kept above every other child.
            child.elevation = indexOfChild(child).toFloat()
        }
        // Keeps the frame one step above the highest child seen. Children added at indices 1 and 2
        // get elevations 1 and 2, so the frame ends at 3. The frame's elevation never goes down
        // when children are removed.
        if (child != null && child !is FocusFrame && Build.VERSION.SDK_INT >= 21) {
            focusFrame.elevation = maxOf(focusFrame.elevation, child.elevation + 1f)
        }
    }

    /**
     * Forwards the aggregated visibility of this view and its ancestors to the listener, after the
     * framework has handled it.
     */
    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        visibilityListener?.invoke(isVisible)
    }

    fun setAttachListener(attachListener: AttachListener) {
        this.attachListener = attachListener
    }

    /**
     * Replaces the anchor id read from the focusAnchor attribute in init.
     */
    fun setFocusFrameAnchor(anchor: Int) {
        focusFrame.anchor = anchor
    }

    fun setVisibilityListener(visibilityListener: (Boolean) -> Unit) {
        this.visibilityListener = visibilityListener
    }

    /**
     * onAttachedToWindow is forwarded before the focus state is refreshed; onDetachedFromWindow is
     * forwarded after both animations are cancelled.
     */
    interface AttachListener {
        fun onAttachedToWindow()
        fun onDetachedFromWindow()
    }
}
