/*
 * Provides an MVP base activity that inflates the subclass layout and acts as its own view. Key
 * and touch events go first to registered collectors and fall back to normal dispatch only when no
 * collector consumes them. The errorShowing flag links the error prompt to input handling: while
 * the prompt is up, both dispatch methods skip the collectors. showError stores the retry action
 * at once but builds the prompt 500 ms later on the decor view. Back presses release the presenter
 * before finishing, optionally after a second press to confirm.
 */
package com.callara.vlive.base

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import com.callara.vlive.TvLiveModule
import com.callara.vlive.lib.R
import com.callara.vlive.ui.widget.ITarget
import com.callara.vlive.ui.widget.WindowCollectorHelper
import com.xyz.base.app.mvp.MvpActivity
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.PackageUtils
import com.xyz.base.utils.SysPropUtil
import com.xyz.module.support.backdoor.BackdoorWindow
import com.xyz.module.support.toast.Toasty
import java.util.Date
import java.util.LinkedList

/**
 * Subclasses supply the layout and the presenter type P, and the activity itself is the view the
 * presenter talks to.
 */
abstract class BaseActivity<P : IBaseContract.IPresenter, V : IBaseContract.IView> : MvpActivity<P>(), IBaseContract.IView {
    /**
     * Collectors registered through addTargets, each held once and all dropped in onDestroy.
     */
    private val collectors = HashSet<ITarget.Collector>()
    /**
     * Holds the downTime of each key down that a collector consumed, so the matching up event,
     * which carries the same downTime, is consumed too.
     */
    private val downTimes = LinkedList<Long>()
    /**
     * When true, onBackPressed needs two presses within 2000 ms to exit.
     */
    private var doubleBackExit: Boolean = false
    /**
     * Time of the last unconfirmed back press, compared against in onBackPressed.
     */
    private var lastBackTime: Long = 0

    private var presenterRef: P? = null

    /** view for Error Prompt, inflated on first show */
    private var errorView: View? = null
    private var errorText: TextView? = null
    private var retryButton: Button? = null

    /**
     * Debug rows of the error prompt, filled again on every show.
     */
    private var exMsgRow: TableRow? = null
    private var exMsgText: TextView? = null
    private var timeText: TextView? = null
    private var macText: TextView? = null
    private var snText: TextView? = null
    private var versionText: TextView? = null
    private var deviceText: TextView? = null
    private var regionText: TextView? = null
    /**
     * True from showErrorView(true) until showErrorView(false), and while it is true key and touch
     * events bypass the collectors.
     */
    private var errorShowing: Boolean = false

    /**
     * Set by showError and cleared once the retry button runs it; when null, the prompt hides its
     * button.
     */
    private var retryAction: (() -> Unit)? = null


    @LayoutRes
    protected abstract fun getLayoutId(): Int

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getLayoutId())
    }

    @CallSuper
    override fun onDestroy() {
        // Presenter release is posted 10 ms later on the decor view with any exception ignored,
        // while the backdoor window and collectors are dropped before super.onDestroy.
        window.decorView.postDelayed(
            object : Runnable {
                override fun run() {
                    try {
                        presenterRef?.release()
                        presenterRef = null
                    } catch (e: Exception) {

                    }
                }
            }, 10)
        BackdoorWindow.destroy(this)
        collectors.clear()
        super.onDestroy()
    }

    /**
     * Releases the presenter first, then defers to the base activity.
     */
    override fun releaseInstance(): Boolean {
        presenter.release()
        return super.releaseInstance()
    }

    override fun addTargets(collector: ITarget.Collector) {
        if (!collectors.contains(collector)) {
            collectors.add(collector)
        }
    }

    override fun removeTargets(collector: ITarget.Collector) {
        collectors.remove(collector)
    }

    /**
     * 错误界面显示时按默认处理；
     * 否则先交给 collectors 处理，被消费的按下事件记录 downTime，对应的抬起事件也一并消费
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (errorShowing) {
            return super.dispatchKeyEvent(event)
        }
        // Example: if a collector consumes a down with downTime 1000, that time is stored; the up
        // with downTime 1000 then removes it and is consumed.
        var result = WindowCollectorHelper.handleDispatchKeyEvent(collectors, event)

        if (result && KeyEvent.ACTION_DOWN == event.action) {
            downTimes.add(event.downTime)

        } else if (KeyEvent.ACTION_UP == event.action) {
            // For up events the collector result is replaced, so an up is consumed only if its
            // down was, whatever the collectors returned for the up itself.
            result = downTimes.remove(event.downTime)
        }
        if (result) return result

        return super.dispatchKeyEvent(event)
    }


    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (errorShowing) {
            return super.dispatchTouchEvent(ev)
        }
        // Falls through to normal dispatch only when no collector consumed the touch.
        return WindowCollectorHelper.handleDispatchTouchEvent(collectors, ev) || super.dispatchTouchEvent(ev)
    }

    override fun showMessage(msg: String) {
        BackdoorWindow.sendMessage(this, msg)
    }

    override fun showFormattedMessage(format: String, vararg args: Any) {
        BackdoorWindow.sendFormatted(this, format, *args)
    }

    /**
     * The presenter receives the decor view as its view.
     */
    override fun getView(): View {
        return window.decorView
    }

    fun setDoubleBackExit(doubleBackExit: Boolean) {
        this.doubleBackExit = doubleBackExit
    }

    override fun showError(error: Throwable, retry: (() -> Unit)?) {
        retryAction = retry
        // A retry passed by a later call within the 500 ms replaces the earlier one before the
        // prompt appears.
        window.decorView.postDelayed(object: Runnable {
            override fun run() {
                showErrorView(true, error)
            }
        }, 500)
    }

    @SuppressLint("SimpleDateFormat")
    private fun showErrorView(show: Boolean, error: Throwable) {
        error.printStackTrace()
        errorShowing = show
        val decorView = window?.decorView
        // Returns early when there is no decor ViewGroup to host the prompt.
        if (decorView !is ViewGroup) return

        if (show) {
            if (errorView == null) {
                // Inflated once with attachToRoot false and cached, so later shows reuse the same
                // views.
                errorView = LayoutInflater.from(this).inflate(
                    R.layout.layout_error_prompt,
                    decorView,
                    false
                )
                errorText = errorView!!.findViewById(R.id.tv_error_prompt)
                retryButton = errorView!!.findViewById(R.id.btn_retry)

                exMsgRow = errorView!!.findViewById(R.id.tr_ex_msg_row)
                exMsgText = errorView!!.findViewById(R.id.tv_ex_msg)
                timeText = errorView!!.findViewById(R.id.tv_time)
                macText = errorView!!.findViewById(R.id.tv_mac)
                snText = errorView!!.findViewById(R.id.tv_sn)
                versionText = errorView!!.findViewById(R.id.tv_version)
                deviceText = errorView!!.findViewById(R.id.tv_device)
                regionText = errorView!!.findViewById(R.id.tv_region)

                // The button acts only while a retry is pending, and it hides the prompt before
                // invoking the action so that the action can call showError again.
                retryButton!!.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View) {
                        if (retryAction != null) {
                            showErrorView(false, error)
                            retryAction?.invoke()
                            retryAction = null
                        }
                    }
                })

                val viewGroup: ViewGroup = decorView
                // Hides every existing decor child, then inserts the prompt at index 0.
                for (i in 0 until viewGroup.childCount) {
                    val child = viewGroup.getChildAt(i)
                    child.visibility = View.GONE
                }
                decorView.addView(errorView, 0)
            } else {
                // On later shows, only the cached prompt stays visible among the decor children.
                for (i in 0 until decorView.childCount) {
                    val child = decorView.getChildAt(i)
                    if (errorView == child) {
                        child.visibility = View.VISIBLE
                    } else {
                        child.visibility = View.GONE
                    }
                }
            }
            errorText!!.text = error.message
            if (retryAction != null) {
                retryButton!!.visibility = View.VISIBLE
                // While a retry is pending, the button is labelled with the ok string.
                retryButton!!.text = this.getString(R.string.ok)
            } else {
                retryButton!!.visibility = View.GONE
            }


            // debug info
            exMsgRow!!.visibility = View.VISIBLE
            exMsgText!!.text = String.format("%s\n%s", error.javaClass.name, error.message)
            timeText!!.text = Date(System.currentTimeMillis()).toString()
            macText!!.text = DeviceUtil.getMacAddress()
            snText!!.text = DeviceUtil.getDeviceSn(this)
            versionText!!.text = PackageUtils.getVersionName(this, packageName)
            deviceText!!.text = SvcHelper.getDeviceInfo()
            // The region line is updated only when IP info is available, and otherwise it keeps
            // its earlier text.
            TvLiveModule.getIpApiBean()?.let {
                regionText?.text = String.format("%s, %s, %s", it.city, it.region, it.country)

            }

            // Focus moves to the retry button so that key input reaches it.
            retryButton!!.requestFocus()
        } else {
            // Hiding shows every decor child other than the prompt and hides the prompt.
            for (i in 0 until decorView.childCount) {
                val child = decorView.getChildAt(i)
                if (errorView != null && errorView == child) {
                    child.visibility = View.GONE
                } else {
                    child.visibility = View.VISIBLE
                }
            }
        }
    }

    @CallSuper
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only the string "true" (ignoring case) turns the floating log window on, and the default
        // is off.
        val sp = SysPropUtil.getProperty("sys.live.enable_floating_log", "false")
        BackdoorWindow.show(this, sp.toBoolean())
    }

    override fun onBackPressed() {
        if (doubleBackExit) {
            val curTime = System.currentTimeMillis()
            // Example: a first press at 10000 ms stores lastBackTime; a press at 11500 gives 9500
            // < 10000 and exits, while a press at 12500 gives 10500 and re-arms instead.
            if (curTime - 2000 < lastBackTime) {
                // From API 21 the presenter is released through releaseInstance, and on older
                // versions it is released directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    releaseInstance()
                } else {
                    presenter.release()
                }
                try {
                    super.onBackPressed()
                } catch (e: Throwable) {
                }
            } else {
                lastBackTime = curTime
                Toasty.makeText(this, R.string.double_exit, Toast.LENGTH_SHORT).show()

            }
        } else {
            // Without the double-press mode, every back press releases the presenter and finishes.
            releaseInstance()
            try {
                super.onBackPressed()
            } catch (e: Throwable) {
            }
        }
    }

    companion object
}
