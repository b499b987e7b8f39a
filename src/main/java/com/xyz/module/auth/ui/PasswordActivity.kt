/*
 * Password entry screen: confirm sends the typed text to the presenter's onPasswordChanged, and
 * the change link opens a dialog whose confirm calls submitPassword with the old and new values.
 * The IPassword.IView callbacks reset or refill fields, open or close that dialog, and hideLoading
 * moves to the login screen after a delay. The dialog is built once on first use and reused, and
 * its fields are emptied on every dismiss.
 */
package com.xyz.module.auth.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import com.alibaba.android.arouter.facade.annotation.Route
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.ILogin
import com.xyz.module.auth.contract.IPassword
import com.xyz.module.auth.model.AuthModel
import com.xyz.module.auth.presenter.PasswordPresenter

@Route(extras = -1, path = "/auth/page/tv/pwd")
class PasswordActivity : BaseActivity<IPassword.IPresenter>(R.layout.activity_password),
    IPassword.IView {
    private val edtPw: EditText by lazy { findViewById<EditText>(R.id.edt_pw_input) }
    private val btnConfirm: Button by lazy { findViewById<Button>(R.id.btn_confirm) }
    private val tvChangePw: TextView by lazy { findViewById<TextView>(R.id.tv_change_pw) }

    /**
     * Inner class instance, so its button can reach this activity's presenter; any access, even
     * from showLoading, builds it.
     */
    private val changeDialog: PasswordChangedDialog by lazy { PasswordChangedDialog(this) }

    override fun showLoading() {
        changeDialog.edtOldPw.text.clear()
    }

    private fun showChangeDialog() {
        changeDialog.show()
    }

    override fun toggleChangeDialog(show: Boolean) {
        if (show) {
            changeDialog.show()
        } else {
            changeDialog.dismiss()
        }
    }

    override fun showError() {
        edtPw.text.clear()
    }

    override fun hideLoading() {
        // Posting on the decor view runs the navigation on the main thread 300 ms later,
        // forwarding this intent's extras, which may be null.
        window.decorView.postDelayed({
            ILogin.IView.navigateToLogin(this@PasswordActivity, this@PasswordActivity.intent.extras)
        }, 300)
    }

    @SuppressLint("SetTextI18n")
    override fun showMessage(hint: String?) {
        edtPw.setText(hint)
    }

    override fun clearInput() {
        edtPw.requestFocus()
    }

    override fun initView() {
        setDoubleBackToExit(true)
        btnConfirm.setOnClickListener { presenter.onPasswordChanged(edtPw.text.toString()) }
        tvChangePw.setOnClickListener {
            showChangeDialog()
        }
        // Gives the input focus as soon as the screen is set up.
        edtPw.requestFocusFromTouch()

    }

    override fun onStart() {
        super.onStart()

    }

    override fun createPresenter(): IPassword.IPresenter {
        return PasswordPresenter(this, this, AuthModel(this))
    }

    private inner class PasswordChangedDialog(ctx: Context) : Dialog(ctx),
        DialogInterface.OnDismissListener {

        val edtOldPw: EditText
        val edtNewPw: EditText
        private val btnConfirm: Button

        init {
            setCancelable(true)
            // Width is fixed by the px720 dimension while height wraps the content.
            val width = resources.getDimensionPixelSize(R.dimen.px720)
            val view = LayoutInflater.from(ctx)
                .inflate(R.layout.dialog_change_password, null, false)
            setContentView(view, ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT))

            // Keeps the soft keyboard hidden when the dialog opens.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
            // Drops the default window background so only the layout's own background shows.
            window?.setBackgroundDrawable(null)

            edtOldPw = view.findViewById<EditText>(R.id.edt_old_pw)
            edtNewPw = view.findViewById<EditText>(R.id.edt_new_pw)
            btnConfirm = view.findViewById<Button>(R.id.btn_confirm)
            // The dialog does not close itself on submit; it closes through
            // toggleChangeDialog(false) or the back key, as it is cancelable.
            btnConfirm.setOnClickListener {

                presenter.submitPassword(
                    edtOldPw.text.toString(),
                    edtNewPw.text.toString()
                )

            }

            // Registers itself so onDismiss runs on every close, including cancel.
            setOnDismissListener(this)
        }

        override fun onDismiss(dialog: DialogInterface) {
            edtNewPw.text.clear()
            edtOldPw.text.clear()
        }
    }
}
