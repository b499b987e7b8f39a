/*
 * Full-screen, focusable popup that asks for a channel password in a code-entry view and lets the
 * user change it in a second mode. The mode field decides which views are visible. Input mode
 * shows the single code view and an edit icon. Change mode shows the old and new code views plus a
 * confirm button. Filling in the old-password view triggers verification, and a match in input
 * mode runs the stored callback and closes the window. The accepted password is read from shared
 * preferences, falling back to the value passed to onPasswordInput while nothing has been saved.
 */
package com.callara.vlive.ui.widget

import android.content.Context
import android.content.SharedPreferences
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.callara.vlive.base.BaseWindow
import com.callara.vlive.lib.R
import com.xyz.module.support.toast.Toasty
import com.xyz.module.support.view.codeview.VerificationCodeView

/**
 * 频道密码弹窗
 */
class ChannelPasswordWindow2(target: IChannelPasswordWindow.Target) :
    BaseWindow<IChannelPasswordWindow.Target>(target, R.layout.layout_channel_password_dialog2), IChannelPasswordWindow {

    /**
     * Fallback password that getSavedPassword uses only while no value is stored under the
     * preferences key; it is set through onPasswordInput.
     */
    var password: String = ""
        private set

    /**
     * Starts at -1, which matches neither mode constant, so the first setMode call always applies
     * its layout instead of returning early.
     */
    private var mode = -1

    private val tvMainPrompt by lazy { contentView.findViewById<AppCompatTextView>(R.id.tv_main_prompt) }
    private val tvInputOldPwdPrompt by lazy { contentView.findViewById<AppCompatTextView>(R.id.tv_input_old_pwd_prompt) }
    private val vcvInputOldPwd by lazy { contentView.findViewById<VerificationCodeView>(R.id.vcv_input_old_pwd) }
    private val tvInputNewPwdPrompt by lazy { contentView.findViewById<AppCompatTextView>(R.id.tv_input_new_pw_prompt) }
    private val vcvInputNewPwd by lazy { contentView.findViewById<VerificationCodeView>(R.id.vcv_input_new_pwd) }
    private val okButton by lazy { contentView.findViewById<AppCompatButton>(R.id.btn_ok) }
    private val editPwdIcon by lazy { contentView.findViewById<AppCompatImageView>(R.id.iv_edit_pwd) }

    private var passwordEnteredCallback: (() -> Unit)? = null

    /**
     * Created on first use; the changed password is stored here under the key "ch_pwd".
     */
    private val passwordPrefs: SharedPreferences by lazy {
        context.getSharedPreferences("channel_password", Context.MODE_PRIVATE)
    }

    init {
        height = ViewGroup.LayoutParams.MATCH_PARENT
        width = ViewGroup.LayoutParams.MATCH_PARENT
        isFocusable = true
        animationStyle = R.style.Widget_AppCompat_PopupWindow

        editPwdIcon.setOnClickListener { setMode(MODE_CHANGE_PASSWORD) }

        // 两个密码输入框逻辑
        vcvInputOldPwd.setInputCompleteListener(object : VerificationCodeView.InputCompleteListener {
            override fun onInputAdded() {
                // Verification starts only once the entered length equals the view's etNumber, and
                // it is posted to run 16 ms later rather than inside the listener callback.
                if (vcvInputOldPwd.inputContent.length == vcvInputOldPwd.etNumber)
                    vcvInputOldPwd.postDelayed({
                        verifyPassword(vcvInputOldPwd.inputContent)
                    }, 16)
            }
        })
        vcvInputNewPwd.setInputCompleteListener(object : VerificationCodeView.InputCompleteListener {
            override fun onInputAdded() {
                // A complete new password only moves focus to the confirm button; saving waits for
                // the click.
                if (vcvInputNewPwd.inputContent.length == vcvInputNewPwd.etNumber)
                    vcvInputNewPwd.postDelayed({
                        okButton.requestFocus()
                    }, 16)
            }
        })

        okButton.setOnClickListener {
            val oldPwd = vcvInputOldPwd.inputContent
            val newPwd = vcvInputNewPwd.inputContent

            // The checks run in order: empty, then length, then old-password match. The first
            // failure shows its error and leaves both fields untouched. For example, with etNumber
            // 4, old "1234" and new "567" fail the length check even if "1234" is correct.
            if (oldPwd.isEmpty() || newPwd.isEmpty()) {
                Toasty.error(context, R.string.pwd_can_not_empty, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (oldPwd.length != vcvInputOldPwd.etNumber
                || newPwd.length != vcvInputNewPwd.etNumber
            ) {
                Toasty.error(context, R.string.pwd_length_incorrect, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (oldPwd != getSavedPassword()) {
                Toasty.error(context, R.string.old_pwd_incorrect, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // On success the new value replaces the saved one, and returning to input mode clears
            // the field and schedules auto-dismissal again.
            savePassword(newPwd)
            Toasty.success(context, R.string.change_password_success, Toast.LENGTH_LONG).show()
            setMode(MODE_INPUT_PASSWORD)
        }
    }

    /**
     * Returns false and changes nothing when the requested mode is already active, so callers that
     * need a cleared field must clear it themselves.
     */
    private fun setMode(mode: Int): Boolean {
        if (this.mode == mode) {
            return false
        }
        this.mode = mode
        when (mode) {
            MODE_INPUT_PASSWORD -> {
                tvMainPrompt.visibility = View.VISIBLE
                vcvInputOldPwd.visibility = View.VISIBLE
                editPwdIcon.visibility = View.VISIBLE
                tvInputOldPwdPrompt.visibility = View.GONE
                tvInputNewPwdPrompt.visibility = View.GONE
                vcvInputNewPwd.visibility = View.GONE
                okButton.visibility = View.GONE
                vcvInputOldPwd.requestFocus()
                vcvInputOldPwd.clearContent()
                tvMainPrompt.setText(R.string.input_channel_pwd)
                // Only input mode schedules the auto-dismiss; change mode clears pending
                // callbacks, so the window stays open while the user types.
                scheduleAutoDismiss()

            }
            MODE_CHANGE_PASSWORD -> {
                vcvInputOldPwd.visibility = View.VISIBLE
                vcvInputNewPwd.visibility = View.VISIBLE
                tvInputOldPwdPrompt.visibility = View.VISIBLE
                tvInputNewPwdPrompt.visibility = View.VISIBLE
                tvMainPrompt.visibility = View.VISIBLE
                okButton.visibility = View.VISIBLE
                editPwdIcon.visibility = View.GONE
                vcvInputOldPwd.requestFocus()
                vcvInputOldPwd.clearContent()
                vcvInputNewPwd.clearContent()
                tvMainPrompt.setText(R.string.change_channel_password)
                clearPendingCallbacks()

            }
        }

        return true
    }

    /**
     * Called from the old-password view in both modes. In change mode a match only moves focus to
     * the new-password field, while in input mode it fires the callback and dismisses.
     */
    private fun verifyPassword(input: String) {
        when (mode) {
            MODE_CHANGE_PASSWORD -> {
                if (getSavedPassword() == input) {
                    vcvInputNewPwd.editText.requestFocus()
                } else {
                    Toasty.errorText(context, context.getString(R.string.pwd_incorrect), Toast.LENGTH_SHORT).show()
                    vcvInputOldPwd.clearContent()
                }
            }
            MODE_INPUT_PASSWORD -> {
                if (getSavedPassword() == input) {
                    passwordEnteredCallback?.invoke()
                    // mode is input here, so the overridden dismiss falls through to the real
                    // close.
                    dismiss()

                } else {
                    Toasty.errorText(context, context.getString(R.string.pwd_incorrect), Toast.LENGTH_SHORT).show()
                    vcvInputOldPwd.clearContent()
                }
            }
        }
    }

    /**
     * Clears the field again because setMode skips its own clearing when the window is already in
     * input mode.
     */
    private fun resetToInputMode() {
        // 显示初始输入密码视图
        setMode(MODE_INPUT_PASSWORD)
        vcvInputOldPwd.clearContent()
    }

    private fun savePassword(password: String) {
        passwordPrefs.edit().putString("ch_pwd", password).apply()
    }

    private fun getSavedPassword(): String {
        // Once any change has been stored, the saved value wins. For example, with
        // onPasswordInput("1234") and nothing saved, "1234" is accepted, but after a change to
        // "5678" only "5678" matches.
        return passwordPrefs.getString("ch_pwd", password) ?: password
    }

    override fun onPasswordInput(password: String) {
        this.password = password
    }

    /**
     * The callback is stored after showAndScheduleDismiss returns, and it later runs only on a
     * correct entry in input mode.
     */
    override fun setPasswordAction(passwordEntered: () -> Unit) {
        showAndScheduleDismiss()
        passwordEnteredCallback = passwordEntered
    }

    /**
     * Every show starts from input mode with an empty field, placed at offset 0,0 on the parent
     * view.
     */
    override fun showContent() {
        resetToInputMode()
        showAtLocation(target.parentView, Gravity.NO_GRAVITY, 0, 0)
    }

    /**
     * Dismissing from change mode only returns to input mode; a second dismiss then closes the
     * window.
     */
    override fun dismiss() {
        if (mode != MODE_INPUT_PASSWORD) {
            setMode(MODE_INPUT_PASSWORD)
        } else {
            super.dismiss()
        }
    }

    /**
     * Ten seconds, in milliseconds.
     */
    override fun getAutoDismissDelay(): Long {
        return 10000
    }

    companion object {
        private const val MODE_INPUT_PASSWORD = 0
        private const val MODE_CHANGE_PASSWORD = 1
    }
}
