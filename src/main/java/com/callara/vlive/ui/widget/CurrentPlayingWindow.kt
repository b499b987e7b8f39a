/*
 * Shows a small top-end popup with a Lottie playing icon, the channel name and a now-playing
 * label. Showing plays the icon forward and reveals the text when that animation ends. Hiding
 * plays it backward and closes the popup only when the reverse run ends. The animatingIn flag, set
 * before each run, tells onAnimationEnd which of the two cases just finished.
 */
package com.callara.vlive.ui.widget

import android.animation.Animator
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.lib.R
import java.util.Locale
import kotlin.math.abs

/**
 * 屏幕右上角显示当前正在收看的频道
 */
class CurrentPlayingWindow(
    target: ITarget
) : BaseCurrentPlayingWindow<ITarget>(target, R.layout.layout_current_playing_window),
    Animator.AnimatorListener, PopupWindow.OnDismissListener {

    private val playingIcon by lazy { contentView.findViewById<LottieAnimationView>(R.id.lav_current_playing_icon) }
    private val channelNameView by lazy { contentView.findViewById<TextView>(R.id.tv_current_channel_name) }
    private val nowPlayingView by lazy { contentView.findViewById<TextView>(R.id.tv_now_play) }

    /**
     * Used as both the x and y offset from the top-end corner, read from the px54 dimension.
     */
    private val edgeMargin: Int

    private var animatingIn = false

    init {
        playingIcon.addAnimatorListener(this)

        edgeMargin =
            context.resources.getDimensionPixelSize(R.dimen.px54)

        isFocusable = false
        animationStyle = R.style.riro
        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        setOnDismissListener(this)
    }

    private fun resetIcon() {
        playingIcon.progress = 0f
        playingIcon.cancelAnimation()
    }

    private fun playIconAnimation(backwards: Boolean) {
        // Backwards always sets -1, while forwards uses the magnitude of the current speed, so
        // after a reverse run at -1 the next forward run plays at 1.
        playingIcon.speed = if (backwards) -1f else 1f * abs(
            playingIcon.speed
        )
        playingIcon.playAnimation()
    }

    private fun setContentVisible(visible: Boolean) {
        if (visible) {
            channelNameView.visibility = View.VISIBLE
            nowPlayingView.visibility = View.VISIBLE
        } else {
            channelNameView.visibility = View.GONE
            nowPlayingView.visibility = View.GONE
        }
    }

    /**
     * Without animation the popup closes at once; with animation, closing waits for
     * onAnimationEnd.
     */
    override fun onTimeout(animate: Boolean) {
        animatingIn = false
        if (animate) {
            playIconAnimation(true)
        } else {
            super.dismiss()
        }
    }

    override fun showContent() {
        setPlaying(true)
    }

    /**
     * Sends every dismiss through the reverse animation instead of closing immediately.
     */
    override fun dismiss() {
        onTimeout(true)
    }

    override fun onAnimationEnd(animation: Animator) {
        setContentVisible(animatingIn)
        if (!animatingIn) {
            super.dismiss()
        }
    }

    override fun onAnimationStart(animation: Animator) {}
    override fun onAnimationCancel(animation: Animator) {}
    override fun onAnimationRepeat(animation: Animator) {}

    /**
     * Resets the icon to its first frame and hides the text, so the next show starts from the
     * collapsed state.
     */
    override fun onDismiss() {
        resetIcon()
        setContentVisible(false)
    }

    override fun setPlaying(animate: Boolean) {
        animatingIn = true
        playingIcon.cancelAnimation()
        if (animate) {
            playIconAnimation(false)
        } else {
            // Skips the animation by jumping to the last frame and showing the text right away.
            playingIcon.progress = 1f
            setContentVisible(true)
        }
        showAtLocation(target.parentView, Gravity.TOP or Gravity.END, edgeMargin, edgeMargin)
    }

    override fun showChannel(channel: XyzChannel) {
        // A null name is formatted as the text "null".
        channelNameView.text = String.format(Locale.getDefault(), "%s", channel.name)
    }

}
