/*
 * Declares the MVP contract for the password page. The model reads, saves and returns stored
 * passwords. The presenter takes a password with its confirmation and reacts to edits, and the
 * view toggles loading, a change dialog, errors, messages and input clearing.
 */
package com.xyz.module.auth.contract

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alibaba.android.arouter.launcher.ARouter
import com.xyz.base.app.mvp.IBaseContract

interface IPassword {
    interface IModel : IBaseContract.IModel {
        fun getPassword(): String?
        fun savePassword(password: String?)
        fun getStoredPassword(): String?
    }

    interface IPresenter : IBaseContract.IPresenter {
        /**
         * Both values are nullable, so the presenter must handle empty or null input itself.
         */
        fun submitPassword(password: String?, confirm: String?)
        fun onPasswordChanged(password: String?)
    }

    interface IView : IBaseContract.IView {
        fun showLoading()

        fun toggleChangeDialog(show: Boolean)

        fun showError()

        fun hideLoading()

        fun showMessage(suggest: String?)

        fun clearInput()

        companion object {
            // Opens the password page with the same NO_HISTORY, NEW_TASK and CLEAR_TASK flags as
            // the login helper. A null extra is skipped, and a non-null one becomes the route's
            // extras.
            fun navigateToPassword(context: Context?, extra: Bundle?) {
                ARouter.getInstance().build("/auth/page/tv/pwd")
                    .withFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).apply {
                        extra?.let { with(it) }
                    }
                    .navigation(context)
            }
        }
    }
}
