/*
 * Implements the TV service login screen as the view that LoginPresenter drives. The presenter's
 * calls fill in text, logo, progress and the info panel, and scale the central container. When the
 * presenter asks for the main page, the screen routes there through ARouter. View references are
 * looked up on first use rather than at construction.
 */
package com.xyz.module.auth.ui

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.alibaba.android.arouter.facade.annotation.Route
import com.alibaba.android.arouter.launcher.ARouter
import com.xyz.base.utils.AndroidUtil
import com.xyz.module.auth.AuthModule
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.ILogin
import com.xyz.module.auth.model.AuthModel
import com.xyz.module.auth.presenter.LoginPresenter
import com.xyz.module.auth.view.XyzInfoView

/**
 * Registered with ARouter under this path so other modules can open the screen by path; the extras
 * value is passed through as given.
 */
@Route(extras = -1, path = "/auth/page/tv/svc_login")
class SvcLoginActivity : BaseLoginActivity<ILogin.IPresenter>(R.layout.activity_svc_login), ILogin.IView.ISvcLoginView {

    // Navigation deferred until the activity is resumed, when it was not on top at the time
    private var pendingAction : (() -> Unit)? = null

    private val mIcLoginIcon: AppCompatImageView by lazy { findViewById<AppCompatImageView>(R.id.ic_login_icon) }
    private val mTvLoginText by lazy { findViewById<AppCompatTextView>(R.id.tv_login_text) }
    private val mTvLoginVer by lazy { findViewById<AppCompatTextView>(R.id.tv_footer_ver) }
    private val mTvLoginMac by lazy { findViewById<AppCompatTextView>(R.id.tv_footer_mac) }
    private val mTvLoginTxt by lazy { findViewById<AppCompatTextView>(R.id.tv_loading_txt) }
    private val mPbLoginProgress: ProgressBar by lazy { findViewById<ProgressBar>(R.id.pb_loading_progress) }
    private val mLlAnimContainer: LinearLayout by lazy { findViewById<LinearLayout>(R.id.ll_anim_container) }
    private val mXyzInfoView: XyzInfoView by lazy { findViewById<XyzInfoView>(R.id.xiv_info) }

    override fun showAccount(account: String?) {
        // Writes the account into the footer version line through the ver_format string resource,
        // not into the account label.
        mTvLoginVer.text = String.format(getText(R.string.ver_format).toString(), account)
    }
    override fun createPresenter(): ILogin.IPresenter = LoginPresenter(this, this, AuthModel(this))


    override fun openMainPage() {
        val open: () -> Unit= {
            ARouter.getInstance()
                    .build(AuthModule.mainPagePath)
                    .with(intent.extras)
                    .apply {
                        // The login result is attached only when one has been stored, under the
                        // key logicResult, while the launching intent's extras are always
                        // forwarded.
                        if (AuthModule.loginResult != null) {
                            withSerializable("logicResult", AuthModule.loginResult)
                        }
                    }
                    .navigation(this@SvcLoginActivity)
        }
        // Waits one second, then navigates at once only if this activity is on top; otherwise the
        // navigation is kept in pendingAction for onResume to run.
        window.decorView.postDelayed({
            if (AndroidUtil.isActivityTop(this)) open() else pendingAction = open
        }, 1000L)
    }

    override fun showAccountName(account: String?, showProgress: Boolean) {
        mPbLoginProgress.visibility = if (showProgress) View.VISIBLE else View.GONE
        mTvLoginTxt.text = account
    }

    override fun showPasswordError(message: String?) {
        mTvLoginText.text = message
    }

    override fun setPasswordVisible(visible: Boolean) {
        if (visible) {
            // Each call replaces any running scale animation on the container and animates from
            // its current scale to the target over two seconds, so toggling quickly does not jump.
            mLlAnimContainer.animate()
                    .scaleX(1.1f)
                    .scaleY(1.1f)
                    .setInterpolator(FastOutSlowInInterpolator())
                    .setDuration(2000L)
                    .start()
        } else {
            mLlAnimContainer.animate()
                    .scaleX(1.0f)
                    .scaleY(1.0f)
                    .setInterpolator(FastOutSlowInInterpolator())
                    .setDuration(2000L)
                    .start()
        }
    }

    override fun showLogo(logo: Drawable?) {
        // A null logo leaves whatever image is already shown.
        if (logo != null) mIcLoginIcon.setImageDrawable(logo)
    }

    override fun onResume() {
        super.onResume()
        // Clears the pending navigation before running it so it fires only once, even if the
        // activity resumes again later.
        val action = pendingAction
        pendingAction = null
        action?.invoke()
    }

    override fun setLoading(loading: Boolean) {
        // The info view is shown while loading and removed from layout with GONE otherwise.
        if (loading) mXyzInfoView.visibility = View.VISIBLE else mXyzInfoView.visibility = View.GONE
    }
}
