/*
 * An authorization screen where the user types a code and presses confirm, and the click hands the
 * raw text to the presenter's authorize. The presenter answers through the view callbacks:
 * enabling or disabling input, clearing it, toggling a loading panel, toasting success or an
 * unavailable code, and hideLoading, which moves on to login. initView fills the footer with the
 * app version and MAC address, shows an optional prompt taken from the intent, and enables
 * double-back-to-exit.
 */
package com.xyz.module.auth.ui

import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.PackageUtils
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.IAuth
import com.xyz.module.auth.contract.ILogin
import com.xyz.module.auth.model.AuthModel
import com.xyz.module.auth.presenter.AuthPresenter
import com.xyz.module.support.toast.Toasty

/**
 * 授权页
 */
@Route(path = "/auth/page/tv/svc_auth", extras = -1)
class SvcAuthActivity : BaseActivity<IAuth.IPresenter.ISvcAuthPresenter>(R.layout.activity_auth),
    IAuth.IView.ISvcAuthView, View.OnClickListener {
    /**
     * Views are resolved lazily on first access and cached.
     */
    private val mEdtInput: EditText by lazy { findViewById<EditText>(R.id.edt_input) }
    private val mBtnConfirm: Button by lazy {
        findViewById<Button>(R.id.btn_confirm)
    }
    private val mLlLoading: View by lazy {
        findViewById<View>(R.id.ll_loading)
    }
    private val mTvPrompt: TextView by lazy {
        findViewById<TextView>(R.id.tv_prompt)
    }
    private val mTvLoginVer: TextView by lazy { findViewById<TextView>(R.id.tv_footer_ver) }
    private val mTvLoginMac: TextView by lazy { findViewById<TextView>(R.id.tv_footer_mac) }

    /**
     * Disabling also makes the button unfocusable, so remote or keyboard focus cannot land on it
     * while authorization is unavailable.
     */
    override fun showAuthStatus(enabled: Boolean) {
        mBtnConfirm.isEnabled = enabled
        mBtnConfirm.isFocusable = enabled
        mEdtInput.isEnabled = enabled
    }

    override fun clearInput() {
        mEdtInput.text.clear()
    }

    override fun showLoading(show: Boolean, message: CharSequence?) {
        mLlLoading.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * The loading panel is not touched here; this only schedules ILogin.IView.navigateToLogin on
     * the main thread 2000 ms later.
     */
    override fun hideLoading() {
        window.decorView.postDelayed({
            ILogin.IView.navigateToLogin(this)
        }, 2000)
    }

    override fun initView() {
        mTvLoginVer.text = String.format(getText(R.string.ver_format).toString(), PackageUtils.getVersionName(this, packageName))
        mTvLoginMac.text = DeviceUtil.getMacAddress()
        mBtnConfirm.setOnClickListener(this)
        // A missing or empty "prompt" extra hides the prompt view, and any other value is shown as
        // its text.
        val prompt = intent.getStringExtra("prompt")
        if (TextUtils.isEmpty(prompt)) {
            mTvPrompt.visibility = View.GONE
        } else {
            mTvPrompt.text = prompt
        }
        setDoubleBackToExit(true)
    }

    override fun setAuthorized(available: Boolean) {
        // Picks the success text when available is true, otherwise the not-available text.
        Toasty.normal(this,
                getString(if (available) R.string.auth_success else R.string.auth_code_not_available))
                .show()
    }

    override fun createPresenter(): IAuth.IPresenter.ISvcAuthPresenter {
        return AuthPresenter(this, this, AuthModel(this))
    }

    override fun onClick(v: View) {
        // The input is sent as typed, with no trimming or emptiness check, so the presenter alone
        // decides whether it is valid.
        presenter.authorize(mEdtInput.text.toString())
    }
}
