/*
 * Shows a non-focusable popup at the top-end corner of the target's parent view with the current
 * channel and its live program, and animates a Lottie icon when it opens and closes. showChannel
 * must run first: it fills in the channel name and stores a program stream, which setPlaying later
 * subscribes to. When that stream completes, the icon either plays forward or jumps to its last
 * frame, and then the window is placed on screen. The shown flag, read in onAnimationEnd, decides
 * whether a finished animation reveals the text panel or, after the reversed close animation,
 * dismisses the window.
 */
package com.callara.vlive.ui.widget

import android.animation.Animator
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.airbnb.lottie.LottieAnimationView
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.lib.R
import com.callara.vlive.model.EpgManager
import com.xyz.module.support.view.SettableTextView
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class CurrentPlayingWithEpgWindow(target: ITarget) :
    BaseCurrentPlayingWindow<ITarget>(target, R.layout.layout_current_vlive_playing_window),
    Animator.AnimatorListener,
    PopupWindow.OnDismissListener {

    private val lavCurrentPlayingIcon by lazy {
        contentView.findViewById<LottieAnimationView>(R.id.lav_current_playing_icon)
    }

    private val tvCurrentChannelName by lazy {
        contentView.findViewById<TextView>(R.id.tv_current_channel_name)
    }
    private val tvNowPlaying by lazy {
        contentView.findViewById<TextView>(R.id.tv_now_play)
    }
    private val flCurrentPlayingIconContainer by lazy {
        contentView.findViewById<FrameLayout>(R.id.fl_current_playing_icon_container)
    }
    private val pbProgress by lazy {
        contentView.findViewById<ProgressBar>(R.id.pb_progress)
    }
    private val tvVliveDuration by lazy {
        contentView.findViewById<AppCompatTextView>(R.id.tv_vlive_duration)
    }
    private val tvVliveCurrent by lazy {
        contentView.findViewById<SettableTextView>(R.id.tv_vlive_current)
    }

    /**
     * Used as both the x and the y offset from the top-end corner in showAtLocation.
     */
    private val offsetPx = context.resources.getDimensionPixelSize(R.dimen.px54)

    /**
     * Each finished icon animation reports here, which drives panel visibility and the final
     * removal; since the popup is not focusable, focus stays with the window below it.
     */
    init {
        lavCurrentPlayingIcon.addAnimatorListener(this)
        isFocusable = false
        animationStyle = R.style.riro
        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        setOnDismissListener(this)
    }

    /**
     * Called from onDismiss so that the next opening starts with a rewound icon, an empty bar and
     * no subscription still writing into the views.
     */
    private fun resetProgress() {
        lavCurrentPlayingIcon.progress = 0f
        lavCurrentPlayingIcon.cancelAnimation()
        pbProgress.progress = 0
        disposable?.dispose()
    }

    /**
     * True between setPlaying and onTimeout; onAnimationEnd reads it to tell an opening animation
     * from a closing one.
     */
    private var shown = false

    override fun onAnimationStart(animation: Animator) = Unit

    override fun onAnimationRepeat(animation: Animator) = Unit

    /**
     * After a forward play, shown is true, so the panel appears. After the reversed close play,
     * shown is false, so the panel hides and the base dismiss removes the window.
     */
    override fun onAnimationEnd(animation: Animator) {
        setPanelVisible(shown)
        if (!shown) {
            super.dismiss()
        }
    }

    override fun onAnimationCancel(animation: Animator) = Unit

    override fun onDismiss() {
        resetProgress()
        setPanelVisible(false)
    }

    private fun setPanelVisible(visible: Boolean) {
        if (visible) {
            tvCurrentChannelName.visibility = View.VISIBLE
            tvNowPlaying.visibility = View.VISIBLE
            tvVliveCurrent.visibility = View.VISIBLE
            tvVliveDuration.visibility = View.VISIBLE
            pbProgress.visibility = View.VISIBLE
        } else {
            tvCurrentChannelName.visibility = View.GONE
            tvNowPlaying.visibility = View.GONE
            tvVliveCurrent.visibility = View.GONE
            tvVliveDuration.visibility = View.GONE
            pbProgress.visibility = View.GONE
        }
    }

    /**
     * A negative speed makes Lottie run from the end back to the start; otherwise the current
     * magnitude is kept but made positive, so -1 becomes 1.
     */
    private fun setIconDirection(reverse: Boolean) {
        lavCurrentPlayingIcon.speed = if (reverse) -1f else (1f * abs(lavCurrentPlayingIcon.speed))
        lavCurrentPlayingIcon.playAnimation()
    }

    /**
     * Without animation, the window closes at once through the base dismiss and the reversed icon
     * is skipped.
     */
    override fun onTimeout(animate: Boolean) {
        shown = false
        if (animate) {
            setIconDirection(true)
        } else {
            super.dismiss()
        }
    }

    override fun showContent() {
        setPlaying(true)
    }

    /**
     * Because dismiss goes through onTimeout, every outside close plays the reversed icon first;
     * the real removal happens in onAnimationEnd.
     */
    override fun dismiss() {
        onTimeout(true)
    }

    /**
     * Disposing the old subscription first stops an earlier program stream from writing into the
     * views or showing the window a second time.
     */
    override fun setPlaying(playing: Boolean) {
        shown = true
        lavCurrentPlayingIcon.cancelAnimation()
        disposable?.dispose()
        // Errors are logged and turned into an empty stream, so the completion block still runs
        // and the window still opens with the placeholder texts from showChannel. If showChannel
        // was never called, the stream is null and nothing is shown.
        disposable = programFlowable
            ?.doOnError { e -> e.printStackTrace() }
            ?.onErrorResumeNext(Flowable.empty<XyzProgram?>())
            ?.subscribe({ xyzProgram ->
            if (xyzProgram != null) {
                val sdf = SimpleDateFormat("HH:mm")
                val now= System.currentTimeMillis()
                tvNowPlaying.text = xyzProgram.name
                tvVliveCurrent.text = sdf.format(Date(now))
                tvVliveDuration.text = String.format(Locale.getDefault(),"%s-%s",
                    sdf.format(Date(xyzProgram.startTime)), sdf.format(Date(xyzProgram.endTime)))
                // The times are milliseconds, since they are passed to Date. A 30-minute program
                // gives a max of 1,800,000, and ten minutes in, a progress of 600,000.
                pbProgress.max = (xyzProgram.endTime - xyzProgram.startTime).toInt()
                pbProgress.progress = (now - xyzProgram.startTime).toInt()
            }
        }, { e ->
            e.printStackTrace()
        }, {
            lavCurrentPlayingIcon.cancelAnimation()
            // When not playing, the icon is set straight to its last frame and the panel is shown
            // at once, because no animation end will come to reveal it.
            if (playing) {
                setIconDirection(false)
            } else {
                lavCurrentPlayingIcon.progress = 1f
                setPanelVisible(true)
            }
            showAtLocation(
                target.parentView,
                Gravity.END or Gravity.TOP,
                offsetPx,
                offsetPx
            )
        })
    }

    /**
     * Set by showChannel and null until then; setPlaying does nothing visible while it is null.
     */
    private var programFlowable: Flowable<XyzProgram?>? = null

    override fun showChannel(xyzChannel: XyzChannel) {
        tvCurrentChannelName.text = xyzChannel.name
        // Until a program on live arrives, the channel shows none, as the channel bar does.
        tvNowPlaying.text = context.getText(R.string.none)
        tvVliveDuration.text = context.getText(R.string.none)
        pbProgress.progress = 0
        // Only the first program marked as live is used; a channel without one emits nothing.
        programFlowable = EpgManager.getPrograms(xyzChannel, context)
            .flatMapIterable { programs -> listOfNotNull(programs.firstOrNull { program -> program.isOnLive }) }
    }

    private var disposable: Disposable? = null
}
