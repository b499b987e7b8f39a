/*
 * A popup window bound to an ITarget: it registers itself with the target as a Collector, routes
 * the content view's key, touch and focus events into overridable handlers, and closes itself
 * after a delay posted on the main looper. Subclasses implement showContent; callers then use
 * showAndScheduleDismiss or dismissOrShow to open it. Any key other than Back or a configured
 * dismiss key restarts the timer. Only the dismiss key codes close it at once. The expected
 * sequence is construction, then showing and dismissing as often as needed, then release, which
 * unregisters the window from the target and drops pending timers.
 */
package com.callara.vlive.base

import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.annotation.CallSuper
import androidx.core.content.res.ResourcesCompat
import com.callara.vlive.ui.widget.ITarget
import com.callara.vlive.ui.widget.ITarget.Collector
import com.callara.vlive.view.IEventListenable
import com.callara.vlive.view.WindowRootLayout
import com.xyz.base.utils.L

/**
 * BaseWindow - 基类窗口
 */
abstract class BaseWindow<TARGET: ITarget>  @JvmOverloads constructor(
    val target: TARGET,
    layoutId:Int = -1
) : PopupWindow(target.context), Collector {

    /**
     * Key codes that close the window on ACTION_DOWN; set through setDismissKeyCodes and empty by
     * default.
     */
    private val dismissKeyCodes = mutableListOf<Int>()
    private var onKeyDismissListener: ((Int) -> Unit)? = null

    /**
     * Private to this window, so clearing all of its callbacks only cancels this window's own
     * auto-dismiss timers.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var dismissListener: OnDismissListener? = null
    private var onDismissCallback: (() -> Unit)? = null
    private var onShowCallback: (() -> Unit)? = null
    private var autoDismissEnabled = true


    val context:Context get() = target.context

    init {
        // The default layoutId of -1 skips inflation; assigning contentView goes through the
        // overridden setContentView, so the inflated layout is wrapped and wired to the handlers.
        if (layoutId > 0)  contentView = LayoutInflater
            .from(target.context)
            .inflate(layoutId, null, false)



        target.addCollector(willCollector = this)

        setBackgroundDrawable(ResourcesCompat.getDrawable(context.resources, android.R.color.transparent,null))
        // The platform slot holds one fixed listener that fans out to both the caller's listener
        // and the callback, because the setOnDismissListener override below only stores the
        // caller's listener.
        super.setOnDismissListener(object : OnDismissListener{
            override fun onDismiss() {
                dismissListener?.onDismiss()
                onDismissCallback?.invoke()
            }
        })
        // Removing the content view from its window, for example when the host window goes away,
        // closes the popup.
        contentView?.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View?) {

            }

            override fun onViewDetachedFromWindow(v: View?) {
                dismiss()
            }

        })

        // 禁用外部点击关闭
        isOutsideTouchable = false
        // 禁用分摊触摸事件
        isSplitTouchEnabled = false
        // setAttachedInDecor exists only from API 22.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            isAttachedInDecor = true
        }
        // 允许窗口超出屏幕边界
        isClippingEnabled = false

    }

    @CallSuper
    open fun clearPendingCallbacks() {
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * A negative delay disables the timer; zero dismisses on the next main-loop pass.
     */
    open fun getAutoDismissDelay(): Long {
        return 5000L
    }
    open fun onTimeout(childValue:Boolean) {
        onBeforeDismiss()
        dismiss()
    }
    open fun onBeforeDismiss() {}

    /**
     * Clearing first keeps at most one pending timer, so with the 5000 ms default a key press 3 s
     * after showing moves the close from 5 s to 8 s.
     */
    fun scheduleAutoDismiss() {
        clearPendingCallbacks()

        if (!autoDismissEnabled) return

        if (getAutoDismissDelay() >= 0L) {
            handler.postDelayed({
                val activity: Activity? =
                    if (context is Activity) {
                        context as Activity
                    } else {
                        null
                    }

                activity?.let {
                    // A finishing Activity skips onTimeout, so neither onBeforeDismiss nor dismiss
                    // runs.
                    if (it.isFinishing) return@postDelayed
                }


                onTimeout(true)
            }, getAutoDismissDelay())
        }
    }

    /**
     * Disabling also drops a timer that is already pending; re-enabling does not restart it until
     * scheduleAutoDismiss is called again.
     */
    protected fun setAutoDismissEnabled(enabled: Boolean) {
        autoDismissEnabled = enabled
        if (!enabled) {
            handler.removeCallbacksAndMessages(null)
        }
    }

    fun setOnDismissCallback(callback: () -> Unit) {
        onDismissCallback = callback
    }

    fun setOnShowCallback(callback: () -> Unit) {
        onShowCallback = callback
    }

    fun setDismissKeyCodes(vararg keyCodes: Int) {
        dismissKeyCodes.clear()
        dismissKeyCodes.addAll(keyCodes.toList())
    }

    fun setOnKeyDismissListener(listener: (Int) -> Unit) {
        onKeyDismissListener = listener
    }

    /**
     * Replaces, not adds: only the last listener passed here is notified.
     */
    override fun setOnDismissListener(onDismissListener: OnDismissListener?) {
        this.dismissListener = onDismissListener
    }

    override fun setContentView(contentView: View) {

        // Views that cannot report events themselves are wrapped in a full-size WindowRootLayout;
        // views that can are wired directly and kept as the root.
        val contentView =  if(contentView !is IEventListenable){
            WindowRootLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
                addView(contentView)
                setKeyEventListener {
                        keyEvent -> handleKeyEvent(keyEvent)
                }
                setMotionEventListener {
                        motionEvent -> handleTouchEvent(motionEvent)
                }
                setWindowFocusListener {
                    hasFocus ->  onFocusChanged(hasFocus)
                }
            }
        } else {

            (contentView as IEventListenable).apply {
                setKeyEventListener{ keyEvent ->  handleKeyEvent(keyEvent) }
                setMotionEventListener{ event -> handleTouchEvent(event) }
                setWindowFocusListener{ hasFocus -> onFocusChanged(hasFocus) }
            }
            contentView
        }

        super.setContentView(contentView)
    }


    open fun onFocusChanged(hasFocus: Boolean) {}
    open fun handleTouchEvent(event: MotionEvent) = false

    /**
     * Both event entry points use the Collector interface's default implementations rather than
     * any inherited from PopupWindow.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return super<Collector>.onTouchEvent(ev)
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        return super<Collector>.onKeyEvent(event)
    }

    /**
     * Only ACTION_DOWN is examined. A dismiss key closes the window, then notifies the listener
     * with that code and consumes the event. Back is neither consumed nor allowed to reset the
     * timer. Every other key restarts the timer and returns false, so it still reaches other
     * handlers.
     */
    open fun handleKeyEvent(event: KeyEvent): Boolean {
        event.let { keyEvent ->
            when (keyEvent.action) {
                KeyEvent.ACTION_DOWN -> {
                    when {
                        // 收到设定的关闭键，关闭面板
                        keyEvent.keyCode in dismissKeyCodes -> {
                            dismiss()
                            onKeyDismissListener?.invoke(keyEvent.keyCode)
                            return true
                        }

                        // 返回键不打断
                        keyEvent.keyCode == KeyEvent.KEYCODE_BACK -> {
                            // 不处理，保持延迟关闭机制
                        }

                        // 其他非返回键事件，重新计时关闭面板
                        else -> {
                            scheduleAutoDismiss()
                        }
                    }
                }

                else -> {

                }
            }
        }

        return false
    }

    protected open fun onRelease() {

    }

    open fun showAndScheduleDismiss() {

        // When the window is already showing, this only restarts the timer.
        if (!isShowing) {
            // With a finishing Activity nothing is shown, but a timer is still posted.
            if (context is Activity && (context as Activity).isFinishing) {
                // Activity 已结束时，仍然设置延迟关闭机制
                scheduleAutoDismiss()
                return
            }
            L.log("showAndDismissDelayedly  isShowing ${isShowing}")
            showContent()
            onShowCallback?.invoke()
        }
        // 设置延迟关闭机制
        scheduleAutoDismiss()
    }

    open fun dismissOrShow() {
        if (isShowing) {
            try {
                dismiss()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            showAndScheduleDismiss()
        }
    }

    /**
     * Dismissing a hidden window does nothing, and pending timers are cleared only after an actual
     * dismiss.
     */
    override fun dismiss() {
        if(isShowing){
            super.dismiss()
            clearPendingCallbacks()
        }
    }



    /**
     * Runs the subclass hook first, then detaches from the target so no further events arrive,
     * then drops any pending timer.
     */
    fun release() {
        onRelease()
        target.removeCollector(this)
        handler.removeCallbacksAndMessages(null)
    }

    abstract fun showContent()



    override fun getPriority(): Int {
        return 0
    }
}
