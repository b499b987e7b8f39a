/*
 * Declares the MVP contract for the login screens, with service and set-top-box view variants, and
 * the shared helper that opens the login page. The page path comes from AuthModule.loginPagePath,
 * so the router interceptor and other callers land on whichever login page the module names. Views
 * receive routing calls for the banned, main and auth pages plus account, password, logo and
 * loading state.
 */
package com.xyz.module.auth.contract

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import com.alibaba.android.arouter.launcher.ARouter
import com.xyz.base.app.mvp.IBaseContract
import com.xyz.module.auth.AuthModule
import com.xyz.module.auth.entity.LoginResult
import io.reactivex.Flowable

interface ILogin {
    interface IModel : IBaseContract.IModel {
        fun getAccountName(): String?
        fun login(): Flowable<LoginResult>
        fun loadLogo(): Flowable<Drawable>
    }

    interface IPresenter : IBaseContract.IPresenter {
        fun login()
        fun onSubmit()
    }

    interface IView : IBaseContract.IView {
        fun openBannedPage()

        fun openMainPage()

        fun openAuthPage(url: String?)

        fun showAccount(account: String?)
        fun showAccountName(hint: String?, isConfigurable: Boolean)

        fun showPasswordError(error: String?)
        fun setPasswordVisible(visible: Boolean)

        fun showLogo(logo: Drawable?)
        fun setLoading(loading: Boolean)

        interface ISvcLoginView : IView

        interface IStbLoginView : IView {
            fun showSignIn()
        }

        companion object {
            /**
             * Both arguments default to null, which is how the login interceptor calls it.
             * NEW_TASK with CLEAR_TASK clears the current task so login becomes its root, and
             * NO_HISTORY keeps the page out of history once it is left.
             */
            fun navigateToLogin(context: Context? = null, extra: Bundle? = null) {
                ARouter.getInstance().build(AuthModule.loginPagePath)
                    .withFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).apply {
                        // A non-null bundle is attached as the route's extras through
                        // Postcard.with; a null bundle leaves the extras untouched.
                        extra?.let { with(it) }
                    }
                    .navigation(context)
            }
        }
    }
}
