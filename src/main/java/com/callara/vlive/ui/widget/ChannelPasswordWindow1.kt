/*
 * Shows a full-screen popup where the user types a channel password into a code-entry view, and
 * lets them change the saved password in three steps. The private state field decides which
 * prompt, buttons and step text are visible. transitionTo applies the layout for each state, and
 * checkPassword runs once the code view is full and picks the next step. The expected password is
 * read from SharedPreferences key "ch_pwd", falling back to the value passed to onPasswordInput.
 * While a change is in progress, dismiss returns the window to STATE_INITIAL, and only a dismiss
 * from that state closes it.
 */
package com.callara.vlive.ui.widget

import android.content.Context
import android.content.SharedPreferences
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatTextView

import com.callara.vlive.base.BaseWindow
import com.callara.vlive.lib.R
import com.xyz.base.utils.L
import com.xyz.module.support.toast.Toasty
import com.xyz.module.support.view.codeview.VerificationCodeView

class ChannelPasswordWindow1(target: IChannelPasswordWindow.Target)
    : BaseWindow<IChannelPasswordWindow.Target>(target, R.layout.layout_channel_password_dialog1),
    IChannelPasswordWindow {

    /**
     * Window states: INITIAL asks for the password, and CHANGE_PASSWORD, INPUT_NEW_PASSWORD and
     * CONFIRM_NEW_PASSWORD are the steps for changing it, in that order.
     */
    companion object {
        const val STATE_INITIAL = 0
        const val STATE_CHANGE_PASSWORD = 1
        const val STATE_INPUT_NEW_PASSWORD = 2
        const val STATE_CONFIRM_NEW_PASSWORD = 3
    }

    /**
     * Action set by setPasswordAction. It runs only after a correct entry in STATE_INITIAL, just
     * before the window closes.
     */
    private var onPasswordEntered: (() -> Unit)? = null
    /**
     * Whenever focus moves anywhere in the window, shows the code view at full opacity if it holds
     * focus and at half opacity otherwise.
     */
    private val focusChangeListener = ViewTreeObserver.OnGlobalFocusChangeListener { _, _ ->
        vcvChanPwdInput.alpha = if (vcvChanPwdInput.hasFocus() || vcvChanPwdInput.isFocused) 1.0f else 0.5f
    }
    /**
     * Starts at -1, matching no state, so the first transitionTo(STATE_INITIAL) from resetWindow
     * always applies the initial layout.
     */
    private var state: Int = -1
    /**
     * Returns false and changes nothing if already in the requested state, so a repeated call does
     * not clear the input again. Auto-dismiss stays on only in STATE_INITIAL, so the change flow
     * is not closed by the timer.
     */
    private fun transitionTo(state: Int): Boolean {
        L.t(state)
        if (this.state != state) {
            this.state = state
            when (state) {
                STATE_INITIAL -> {
                    vcvChanPwdInput.requestFocus()
                    vcvChanPwdInput.clearContent()
                    tvPrompt.visibility = View.VISIBLE
                    btnChangePw.visibility = View.VISIBLE
                    flOk.visibility = View.GONE
                    tvChangePwStep.visibility = View.GONE
                    setAutoDismissEnabled(true)
                }

                STATE_CHANGE_PASSWORD -> {
                    vcvChanPwdInput.requestFocus()
                    vcvChanPwdInput.clearContent()
                    tvPrompt.visibility = View.GONE
                    btnChangePw.visibility = View.INVISIBLE
                    flOk.visibility = View.GONE
                    btnChangePw.visibility = View.GONE
                    tvChangePwStep.visibility = View.VISIBLE
                    tvChangePwStep.setText(R.string.ipnut_current_password)
                    setAutoDismissEnabled(false)
                }

                STATE_INPUT_NEW_PASSWORD -> {

                    vcvChanPwdInput.requestFocus()
                    vcvChanPwdInput.clearContent()
                    tvPrompt.visibility = View.GONE
                    btnChangePw.visibility = View.GONE
                    flOk.visibility = View.VISIBLE
                    btnOk.isFocusable = false
                    btnOk.alpha = 0.5f
                    tvChangePwStep.visibility = View.VISIBLE
                    tvChangePwStep.setText(R.string.input_new_password)
                    setAutoDismissEnabled(false)
                }

                // The code view is not cleared here, so the new password stays visible while the
                // OK button takes focus to confirm it.
                STATE_CONFIRM_NEW_PASSWORD -> {
                    tvPrompt.visibility = View.GONE
                    btnChangePw.visibility = View.GONE
                    flOk.visibility = View.VISIBLE
                    btnOk.isFocusable = true
                    btnOk.requestFocus()
                    btnOk.alpha = 1f
                    tvChangePwStep.visibility = View.VISIBLE
                    tvChangePwStep.setText(R.string.input_new_password)

                    setAutoDismissEnabled(false)
                }
            }
            return true
        }
        return false
    }

    private fun readSavedPassword(): String {
        // If nothing has been stored yet, the value from onPasswordInput is the expected password.
        return passwordSharedPreferences.getString("ch_pwd", password) ?: password
    }

    /**
     * Example: in STATE_INITIAL, a correct entry runs the action and then calls dismiss, which
     * closes the window because the state is already initial. A wrong entry shows an error and
     * clears the digits for another try.
     */
    private fun checkPassword(input: String) {
        when (state) {
            STATE_INITIAL -> {
                if (readSavedPassword() == input) {
                    onPasswordEntered?.invoke()
                    dismiss()
                } else {
                    Toasty.error(context, context.getString(R.string.pwd_incorrect), 0).show()
                    vcvChanPwdInput.clearContent()
                }
            }

            STATE_CHANGE_PASSWORD -> {
                if (readSavedPassword() == input) {
                    transitionTo(STATE_INPUT_NEW_PASSWORD)
                } else {
                    Toasty.error(context, context.getString(R.string.pwd_incorrect), 0).show()
                    vcvChanPwdInput.clearContent()
                }
            }
            // The new password is not checked. A click listener is installed that captures this
            // input, and each time the code view fills up the listener is replaced, so the latest
            // entry is the one saved.
            STATE_INPUT_NEW_PASSWORD -> {

                transitionTo(STATE_CONFIRM_NEW_PASSWORD)
                btnOk.setOnClickListener {
                    Toasty.success(context, R.string.change_password_success, 1).show()
                    storePassword(input)
                    transitionTo(STATE_INITIAL)
                }
            }
        }
    }

    /**
     * The focus listener is removed before it is added, so showing the window several times never
     * registers it more than once.
     */
    private fun resetWindow() {
        transitionTo(STATE_INITIAL)
        vcvChanPwdInput.clearContent()
        contentView.viewTreeObserver.removeOnGlobalFocusChangeListener(focusChangeListener)
        contentView.viewTreeObserver.addOnGlobalFocusChangeListener(focusChangeListener)
    }

    private fun storePassword(password: String) {
        passwordSharedPreferences.edit().putString("ch_pwd", password).apply()
    }
    override fun onPasswordInput(password: String) {
        this.password = password
    }

    override fun setPasswordAction(action: () -> Unit) {
        showAndScheduleDismiss()
        onPasswordEntered = action
    }

    override fun showContent() {
        resetWindow()
        this.showAtLocation(target.parentView, Gravity.NO_GRAVITY, 0, 0)
    }

    /**
     * For example, pressing back during INPUT_NEW_PASSWORD returns to the password prompt; a
     * second dismiss closes the window.
     */
    override fun dismiss() {
        if (state != STATE_INITIAL) {
            transitionTo(STATE_INITIAL)
        } else {
            super.dismiss()
        }
    }

    /**
     * 10 * 1000 ms gives a delay of 10 seconds.
     */
    override fun getAutoDismissDelay(): Long {
        return 10 * 1000L
    }

    /**
     * Default expected password, used when SharedPreferences has no "ch_pwd" entry.
     */
    private var password: String = ""
    fun getPassword(): String {
        return password
    }

    private val tvPrompt: AppCompatTextView by lazy {
        contentView.findViewById<AppCompatTextView>(R.id.tv_prompt)
    }

    private val tvChangePwStep: AppCompatTextView by lazy {
        contentView.findViewById<AppCompatTextView>(R.id.tv_change_pw_step)
    }

    private val vcvChanPwdInput: VerificationCodeView by lazy {
        contentView.findViewById<VerificationCodeView>(R.id.vcv_input_chan_pwd)
    }

    private val btnOk: AppCompatButton by lazy {
        contentView.findViewById<AppCompatButton>(R.id.btn_ok)
    }
    private val btnChangePw: AppCompatButton by lazy {
        contentView.findViewById<AppCompatButton>(R.id.btn_change_pw)
    }
    private val flOk: FrameLayout by lazy {
        contentView.findViewById<FrameLayout>(R.id.fl_ok_container)
    }

    private val passwordSharedPreferences: SharedPreferences by lazy {
        context.getSharedPreferences("channel_password", Context.MODE_PRIVATE)
    }

    /**
     * The views are resolved lazily the first time they are used here, so this block relies on
     * contentView already being available from the base constructor.
     */
    init {
        height = WindowManager.LayoutParams.MATCH_PARENT
        width = WindowManager.LayoutParams.MATCH_PARENT
        isFocusable = true

        animationStyle = R.style.Widget_AppCompat_PopupWindow

        btnChangePw.setOnClickListener {
            // 1 is STATE_CHANGE_PASSWORD, the step that asks for the current password.
            transitionTo(1)
        }
        vcvChanPwdInput.setInputCompleteListener(object : VerificationCodeView.InputCompleteListener {
            // Deleting a digit while confirming goes back to INPUT_NEW_PASSWORD, which clears the
            // field so the new password can be typed again.
            override fun onInputRemoved() {
                when (state) {
                    STATE_CONFIRM_NEW_PASSWORD -> {
                        transitionTo(STATE_INPUT_NEW_PASSWORD)
                    }
                }
            }

            override fun onInputAdded() {
                // The check runs only when the number of digits equals etNumber, the view's full
                // length. It is posted with a 20 ms delay instead of being called directly.
                if (vcvChanPwdInput.inputContent.length == vcvChanPwdInput.etNumber) {
                    vcvChanPwdInput.postDelayed({
                        checkPassword(vcvChanPwdInput.inputContent)
                    }, 20)
                }
            }
        })
    }
}
