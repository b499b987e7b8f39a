/*
 * Drives a set-top-box sign-in screen where the user enters a code in a field fed by an on-screen
 * StbAuthKeyboard. The OK container or the override dialog passes that text to the presenter,
 * which calls back through the IStbAuthView methods to toggle loading, fill or clear the field,
 * show errors or display the created account. The keyboard is bound to the field and the OK
 * container in onViewCreated and unbound from them in onDestroyView. Views are looked up on each
 * call, so every find helper returns null once the fragment has no view.
 */
package com.xyz.module.auth.ui.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView

import com.alibaba.android.arouter.facade.annotation.Route
import com.xyz.base.tvwidget.focusable.FocusableItemContainer
import com.xyz.base.utils.PackageUtils
import com.xyz.base.utils.kt.getFormattedString
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.IAuth
import com.xyz.module.auth.entity.StbAccount
import com.xyz.module.auth.model.ModelImpl
import com.xyz.module.auth.presenter.StbAuthPresenter
import com.xyz.module.auth.view.StbAuthKeyboard
import com.xyz.module.support.toast.Toasty
import com.xyz.module.support.widget.XyzDialog

@Route(path = "/auth/page/tv/stb_auth")
class StbAuthFragment :
    BaseAuthFragment<IAuth.IPresenter.IStbAuthPresenter>(
        R.layout.frag_stb_auth_auth
    ), IAuth.IView.IStbAuthView {

    private fun findAuthCodeEditText(): AppCompatEditText? {
        return view?.findViewById(R.id.edt_auth_code)
    }

    private fun findOkContainer(): FocusableItemContainer? {
        return view?.findViewById(R.id.fic_ok)
    }

    private fun findProgressBar(): ProgressBar? {
        return view?.findViewById(R.id.pb_loading)
    }

    private fun findOkTextView(): AppCompatTextView? {
        return view?.findViewById(R.id.tv_ok)
    }

    /**
     * Returns true to consume the back press while the progress bar is on screen, and returns
     * false otherwise to leave it to the caller. While consumed, back only happens if the user
     * confirms in the dialog: onBackPressed runs first and the dialog is dismissed after.
     */
    override fun interceptBack(onBackPressed: () -> Unit): Boolean {
        val progressBar = findProgressBar()
        return if (progressBar != null && progressBar.isShown) {
            activity?.let {
                XyzDialog.create(it).apply {
                    setTitle(R.string.prompt)
                    setMessage(R.string.cancel_sign_in)
                    addButton(object : XyzDialog.Clickable<Button>() {

                        override fun getLabel(context: Context?): String {
                            return R.string.ok.getFormattedString(it)
                        }

                        override fun onClick(
                            dialog: XyzDialog?,
                            view: View?,
                            clickable: XyzDialog.Clickable<*>?
                        ) {

                            onBackPressed.invoke()
                            dialog?.dismiss()
                        }
                    })
                    setCancelable(true)
                    build().show()
                }
            }
            // The press is consumed whether or not an activity was available to show the dialog.
            true
        } else {
            false
        }
    }

    /**
     * Asks for confirmation before calling submitCode with the field's current text, or an empty
     * string if the field is not found. The second button only dismisses.
     */
    override fun showAuthOverride() {
        activity?.let { activity ->
            XyzDialog.create(activity).apply {
                setTitle(R.string.prompt)
                setMessage(R.string.auth_override)
                addButton(object : XyzDialog.Clickable<Button>() {

                    override fun getLabel(context: Context?): String {
                        return activity.getString(R.string.ok)
                    }

                    override fun onClick(
                        dialog: XyzDialog?,
                        view: View?,
                        clickable: XyzDialog.Clickable<*>?
                    ) {
                        getPresenter().submitCode(findAuthCodeEditText()?.text?.toString() ?: "")
                        dialog?.dismiss()
                    }
                })

                addButton(object : XyzDialog.Clickable<Button>() {
                    override fun getLabel(context: Context?): String {
                        return activity.getString(R.string.cancel)
                    }

                    override fun onClick(
                        dialog: XyzDialog?,
                        view: View?,
                        clickable: XyzDialog.Clickable<*>?
                    ) {
                        dialog?.dismiss()
                    }
                })

                setCancelable(true)
                build().show()
            }
        }
    }

    /**
     * Each resume goes through hideLoading, which here moves focus back to the code field.
     */
    override fun onResume() {
        super.onResume()
        hideLoading()
    }

    /**
     * context!! means the presenter can only be created while the fragment is attached. The
     * presenter and the model share that context.
     */
    override fun createPresenter(): IAuth.IPresenter.IStbAuthPresenter {
        return StbAuthPresenter(
            context!!,
            this,
            ModelImpl(context!!)
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A click submits through submitPassword, while the override dialog sends the same text
        // through submitCode. The container is also handed to the keyboard.
        findOkContainer()?.let { okContainer ->
            okContainer.setOnClickListener {
                getPresenter().submitPassword(findAuthCodeEditText()?.text?.toString() ?: "")
            }
            stbAuthKeyboard.attachOkView(okContainer)
        }
        findAuthCodeEditText()?.let { editText ->
            editText.setOnClickListener {
                // Opens the keyboard in the host activity; activity!! requires the fragment to be
                // attached at click time.
                stbAuthKeyboard.showInActivity(activity!!)
            }
            stbAuthKeyboard.attachEditText(editText)
        }
    }

    /**
     * This no-argument variant only empties the code field. Spinner visibility is driven by the
     * two-argument overload.
     */
    override fun showLoading() {
        findAuthCodeEditText()?.editableText?.clear()
    }

    /**
     * Progress bar and OK label swap places. The label becomes INVISIBLE rather than GONE, so it
     * keeps its space in the container while loading.
     */
    override fun showLoading(loading: Boolean, message: CharSequence?) {
        if (loading) {
            findProgressBar()?.visibility = View.VISIBLE
            findOkTextView()?.visibility = View.INVISIBLE
        } else {
            findProgressBar()?.visibility = View.GONE
            findOkTextView()?.visibility = View.VISIBLE
        }
    }

    override fun hideLoading() {
        findAuthCodeEditText()?.requestFocus()
    }

    override fun showError(error: Throwable, onFinish: (() -> Unit)?) {
        Toasty.error(context!!, error.message ?: error.toString()).show()
    }

    /**
     * Clearing before appending replaces the whole text with input, leaving nothing of the old
     * code.
     */
    override fun showPrompt(input: String) {
        findAuthCodeEditText()?.editableText?.clear()
        findAuthCodeEditText()?.editableText?.append(input)
    }

    /**
     * Shows username, password and auth code, each after a full-width colon, between two dashed
     * rules. The dialog cannot be cancelled, so the countdown button is the only way out, and
     * pressing it restarts the app.
     */
    override fun showStbAccount(account: StbAccount) {
        activity?.let { activity ->
            var message = activity.getString(R.string.account_storage_tips) + "\n"
            message += "----------------------------------------------------------------------------------------"
            message += "\n"
            message += "${activity.getString(R.string.account)}\uff1a${account.username}"
            message += "\n"
            message += "${activity.getString(R.string.password)}\uff1a${account.password}"
            message += "\n"
            message += "${activity.getString(R.string.auth_code)}\uff1a${account.authCode}"
            message += "\n"
            message += "----------------------------------------------------------------------------------------"


            XyzDialog.create(activity).apply {
                setTitle(activity.getString(R.string.important_info))
                setMessage(message)
                setCancelable(false)
                // The button counts down from 10 and only closes the dialog once it reaches zero
                addButton(object : XyzDialog.Clickable<Button>(),
                    View.OnAttachStateChangeListener {

                    private var countdown = 10

                    override fun onClick(dialog: XyzDialog?, view: View?, clickable: XyzDialog.Clickable<*>?) {
                        if (countdown == 0) {
                            dialog?.dismiss()
                            PackageUtils.restartApp(activity)
                        }
                    }

                    // The countdown is started from attachment rather than here, so post and
                    // postDelayed run once the button is in a window.
                    override fun onBind(button: Button?) {
                        button?.addOnAttachStateChangeListener(this)
                    }

                    // Each tick shows the current value and then decrements it, reposting every
                    // 1000 ms while the value stays above zero. Trace: the first tick shows "10"
                    // and leaves 9. The tick that shows "1" leaves 0, so the label switches to
                    // i_known and onClick starts dismissing.
                    override fun onViewAttachedToWindow(view: View?) {
                        view?.post(object : Runnable {

                            override fun run() {
                                (view as Button).text = "${countdown--}"
                                if (countdown > 0) {
                                    view.postDelayed(this, 1000)
                                } else {
                                    view.text = activity.getString(R.string.i_known)
                                }
                            }
                        })
                    }

                    override fun onViewDetachedFromWindow(view: View?) {
                    }
                })
            }.build().show()
        }
    }

    /**
     * Created on first access in onViewCreated, so a context must be present at that point.
     */
    private val stbAuthKeyboard by lazy {
        StbAuthKeyboard(context!!)
    }

    /**
     * Detaches the keyboard from the same field and OK container it was bound to. If a lookup
     * returns null, that view is simply skipped.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        findAuthCodeEditText()?.let {
            stbAuthKeyboard.detachEditText(it)
        }
        findOkContainer()?.let {
            stbAuthKeyboard.clearOkAction(it)
        }
    }
}
