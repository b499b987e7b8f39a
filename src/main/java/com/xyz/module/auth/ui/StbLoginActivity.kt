/*
 * A login screen that a presenter drives through view callbacks, filling in the version line,
 * status text with an optional progress bar, logo, error text, a pulsing scale animation and a
 * loading overlay. Views are looked up lazily, and createPresenter wires a StbLoginPresenter to a
 * StbAuthModel. Opening the main page waits one second and then navigates at once if this activity
 * is on top. Otherwise the navigation is parked in onResumeAction and runs on the next onResume.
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
import com.xyz.module.auth.model.StbAuthModel
import com.xyz.module.auth.presenter.StbLoginPresenter
import com.xyz.module.auth.view.XyzInfoView

@Route(path = "/auth/page/tv/stb_login", extras = -1)
class StbLoginActivity : BaseLoginActivity<ILogin.IPresenter>(R.layout.activity_stb_login),
    ILogin.IView.IStbLoginView {

    /**
     * Each view is found by findViewById on first access and then cached, so none may be touched
     * before the layout is inflated, or the non-null type fails.
     */
    private val mIcLoginIcon: AppCompatImageView by lazy { findViewById(R.id.ic_login_icon) }
    private val mTvLoginText: AppCompatTextView by lazy { findViewById(R.id.tv_login_text) }
    private val mTvLoginVer: AppCompatTextView by lazy { findViewById(R.id.tv_footer_ver) }
    private val mTvLoginMac: AppCompatTextView by lazy { findViewById(R.id.tv_footer_mac) }
    private val mTvLoginTxt: AppCompatTextView by lazy { findViewById(R.id.tv_loading_txt) }
    private val mPbLoginProgress: ProgressBar by lazy { findViewById(R.id.pb_loading_progress) }
    private val mLlAnimContainer: LinearLayout by lazy { findViewById(R.id.ll_anim_container) }
    private val mXyzInfoView: XyzInfoView by lazy { findViewById(R.id.xiv_info) }

    override fun showAccount(version: String?) {
        // The version is the only argument passed to the ver_format string.
        mTvLoginVer.text = String.format(getText(R.string.ver_format).toString(), version)
    }

    override fun openMainPage() {
        // postDelayed on the decor view runs the block on the main thread 1000 ms later.
        window.decorView.postDelayed({
            // Builds the route to AuthModule.mainPagePath, forwards this activity's intent extras
            // unchanged, and starts the target from this activity.
            val open: () -> Unit = {
                ARouter.getInstance().build(AuthModule.mainPagePath)
                    .with(intent.extras)
                    .apply {
                        // The login result is attached under the key "logicResult" only when it is
                        // non-null, so the target must handle the key being absent.
                        if (AuthModule.loginResult != null) {
                            withSerializable("logicResult", AuthModule.loginResult)
                        }
                    }
                    .navigation(this)
            }
            // The foreground check happens when the delayed block fires, not when openMainPage was
            // called. A second deferral before resuming replaces the first, so at most one
            // navigation is pending.
            if (AndroidUtil.isActivityTop(this)) {
                open()
            } else {
                // Not in the foreground: navigate once the activity resumes
                onResumeAction = open
            }
        }, 1000)
    }

    /**
     * Holds at most one pending navigation; only openMainPage sets it and only onResume consumes
     * it.
     */
    private var onResumeAction: (() -> Unit)? = null

    override fun showAccountName(name: String?, loading: Boolean) {
        // For example, showAccountName("…", false) updates the text and hides the spinner entirely
        // (GONE, not INVISIBLE).
        mPbLoginProgress.visibility = if (loading) View.VISIBLE else View.GONE
        mTvLoginTxt.text = name
    }

    override fun showPasswordError(message: String?) {
        mTvLoginText.text = message
    }

    override fun setPasswordVisible(visible: Boolean) {
        if (visible) {
            // Scales the container to 110% over 2 s, and the else branch returns it to 100%. A new
            // animation on the same properties takes over from a running one, so toggling midway
            // continues from the current scale.
            mLlAnimContainer.animate().scaleX(1.1F).scaleY(1.1F)
                .setInterpolator(FastOutSlowInInterpolator())
                .setDuration(2000L).start()
        } else {
            mLlAnimContainer.animate().scaleX(1F).scaleY(1F)
                .setInterpolator(FastOutSlowInInterpolator())
                .setDuration(2000L).start()
        }
    }

    override fun showLogo(logo: Drawable?) {
        // A null logo leaves whatever image is already shown.
        logo?.let {
            mIcLoginIcon.setImageDrawable(it)
        }
    }

    override fun onResume() {
        super.onResume()
        // The action is cleared before it runs, so a single deferral is invoked only once.
        onResumeAction?.let { onResumeAction = null; it() }
    }

    override fun setLoading(loading: Boolean) {
        if (loading) {
            mXyzInfoView.visibility = View.VISIBLE
        } else {
            mXyzInfoView.visibility = View.GONE
        }
    }

    override fun showSignIn() {
        openAuthPage(null)
    }

    override fun createPresenter(): ILogin.IPresenter {
        // The activity itself is passed as both of the first two arguments and also to the model.
        return StbLoginPresenter(this, this, StbAuthModel(this))
    }
}
