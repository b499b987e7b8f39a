/*
 * Restores an account on the set-top box. The username and password are typed through two
 * on-screen `StbAuthKeyboard`s, and the OK container sends both fields to the presenter.
 * `onViewCreated` wires the keyboards and listeners and then calls `presenter.restore()`. The
 * presenter answers through `showRestoredAccount`, `showLoading`, `clearPassword`,
 * `showCannotRestoreBefore` and `showError`. `onDestroyView` undoes the keyboard wiring. While the
 * progress bar is visible, the back key is held and a confirmation dialog is shown instead.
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
import com.xyz.base.utils.kt.getFormattedString
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.IAuth
import com.xyz.module.auth.entity.StbAccount
import com.xyz.module.auth.model.ModelImpl
import com.xyz.module.auth.presenter.StbRestorePresenter
import com.xyz.module.auth.view.StbAuthKeyboard
import com.xyz.module.support.toast.Toasty
import com.xyz.module.support.widget.XyzDialog
import java.text.SimpleDateFormat
import java.util.Date

@Route(path = "/auth/page/tv/stb_recovery")
class StbRestoreFragment :
        BaseAuthFragment<IAuth.IPresenter.IRestorePresenter>(R.layout.frag_stb_auth_recovery),
        IAuth.IView.IStbRestoreView {

    /**
     * Each field gets its own keyboard, so each keeps its own attached edit text and OK action.
     * Each keyboard is created on first use, which needs an attached context.
     */
    private val accountKeyboard: StbAuthKeyboard by lazy {
        StbAuthKeyboard(context!!)
    }

    private val passwordKeyboard: StbAuthKeyboard by lazy {
        StbAuthKeyboard(context!!)
    }

    /**
     * These finders return null when there is no view or the id is missing, and each caller then
     * skips its action.
     */
    private fun findPasswordField() = view?.findViewById<AppCompatEditText?>(R.id.edt_password)

    private fun findUsernameField() = view?.findViewById<AppCompatEditText?>(R.id.edt_username)

    private fun findOkContainer() = view?.findViewById<FocusableItemContainer?>(R.id.fic_ok)

    private fun findProgressBar() = view?.findViewById<ProgressBar?>(R.id.pb_loading)

    private fun findOkText() = view?.findViewById<AppCompatTextView?>(R.id.tv_ok)

    /**
     * Clearing and appending changes the field's existing `Editable` in place; nothing happens if
     * the field is missing.
     */
    override fun showRestoredAccount(stbAccount: StbAccount) {
        findUsernameField()?.text?.also {
            it.clear()
            it.append(stbAccount.username)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()

        findUsernameField()?.let { accountKeyboard.detachEditText(it) }
        findPasswordField()?.let { passwordKeyboard.detachEditText(it) }
        findOkContainer()?.also { passwordKeyboard.clearOkAction(it) }
        // The account OK action is removed by the same "account_ok" key it was registered with in
        // `onViewCreated`. The password keyboard's OK action is removed by passing the container
        // view instead.
        accountKeyboard.clearOkAction("account_ok")
    }

    /**
     * Returning true consumes the back press while the progress bar is visible. It then goes back
     * only if the dialog's OK button calls `onBackPressed`, and cancelling the dialog keeps the
     * user on the page. With no activity, the press is still consumed but no dialog appears.
     * Returning false leaves back handling to the caller.
     */
    override fun interceptBack(onBackPressed: () -> Unit): Boolean {
        return if (findProgressBar()?.isShown == true) {
            activity?.run {
                XyzDialog.create(this).apply {
                    setTitle(R.string.prompt)
                    setMessage(R.string.cancel_sign_up)
                    addButton(
                            object : XyzDialog.Clickable<Button>() {
                                // The label is resolved with the activity, not with the context
                                // passed in.
                                override fun getLabel(context: Context?) =
                                    R.string.ok.getFormattedString(this@run)

                                override fun onClick(
                                    dialog: XyzDialog?,
                                    v: View?,
                                    clickable: XyzDialog.Clickable<*>?
                                ) {
                                    onBackPressed()
                                    dialog?.dismiss()
                                }
                            }
                    )
                    setCancelable(true)
                }.build().show()
            }
            true
        } else {
            false
        }
    }

    override fun onStart() {
        super.onStart()
        // `hideLoading` only moves focus, so each start puts focus on the username field.
        hideLoading()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing field is sent as an empty string. `attachOkView` links the password keyboard's
        // OK to this container.
        findOkContainer()?.let {
            it.setOnClickListener {
                getPresenter().restoreWithCredentials(
                        findUsernameField()?.text?.toString() ?: "",
                        findPasswordField()?.text?.toString() ?: ""
                )
            }
            passwordKeyboard.attachOkView(it)
        }
        findUsernameField()?.let {
            accountKeyboard.attachEditText(it)
            it.setOnClickListener {
                // The `!!` throws if the fragment has no activity when the field is clicked.
                accountKeyboard.showInActivity(activity!!)
            }
        }
        accountKeyboard.setOkAction("account_ok") {
            // `callOnClick` runs the password field's click listener, which opens the password
            // keyboard. That listener is set a few lines below, but it is in place before any
            // click can happen.
            findPasswordField()?.callOnClick()
        }
        findPasswordField()?.let {
            passwordKeyboard.attachEditText(it)
            it.setOnClickListener {
                passwordKeyboard.showInActivity(activity!!)
            }
        }
        // Restore is requested last, so the presenter's callbacks find the listeners and keyboards
        // already wired.
        getPresenter().restore()
    }

    override fun clearPassword() {
        findPasswordField()?.text?.clear()
    }

    /**
     * While loading, the OK text becomes `INVISIBLE` so it keeps its space, and the progress bar
     * shows in its place. `interceptBack` reads that progress bar's visibility.
     */
    override fun showLoading(isLoading: Boolean, message: CharSequence?) {
        if (isLoading) {
            findProgressBar()?.visibility = View.VISIBLE
            findOkText()?.visibility = View.INVISIBLE
        } else {
            findProgressBar()?.visibility = View.GONE
            findOkText()?.visibility = View.VISIBLE
        }
    }

    override fun hideLoading() {
        // Visibilities are left unchanged here; only focus moves.
        findUsernameField()?.requestFocus()
    }

    override fun showCannotRestoreBefore(timestamp: Long) {
        // The "#account#" placeholder is filled from the username field, or left empty. The
        // "#time#" placeholder is the timestamp in milliseconds, formatted as `yyyy-MM-dd
        // HH:mm:ss` in the default locale and time zone.
        val text = getString(R.string.cannot_migrate_before)
            .replace("#account#", findUsernameField()?.editableText?.toString()?:"")
            .replace("#time#", SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                .format(Date(timestamp)))
        XyzDialog.create(context).apply {
            setTitle(R.string.prompt)
            setMessageText(text)
            addButton(
                object : XyzDialog.Clickable<Button>() {
                    override fun getLabel(context: Context?) =
                        R.string.i_known.getFormattedString(context!!)

                    override fun onClick(
                        dialog: XyzDialog?,
                        v: View?,
                        clickable: XyzDialog.Clickable<*>?
                    ) {
                        dialog?.dismiss()
                    }
                }
            )
            // The dialog cannot be cancelled, so it closes only through its button.
            setCancelable(false)
        }.build().show()
    }

    override fun showError(error: Throwable, callback: (() -> Unit)?) {
        Toasty.error(context!!, error.message ?: error.toString()).show()
    }

    /**
     * `context!!` requires the fragment to be attached when the presenter is built.
     */
    override fun createPresenter(): IAuth.IPresenter.IRestorePresenter =
        StbRestorePresenter(context!!, this, ModelImpl(context!!))

}
