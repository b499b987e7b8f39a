package com.xyz.module.auth.presenter

import android.content.Context
import android.os.Handler
import android.text.TextUtils

import androidx.core.util.Pair

import com.xyz.base.app.mvp.BasePresenter
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.IPassword
import com.xyz.module.support.toast.Toasty

import io.reactivex.disposables.CompositeDisposable

/**
 * the presenter is used for controlling
 * the [IPassword.IView] and the [IPassword.IModel] to work together
 */
class PasswordPresenter(context: Context, view: IPassword.IView, model: IPassword.IModel) : BasePresenter<IPassword.IView, IPassword.IModel>(context, view, model), IPassword.IPresenter
{
    private val handler = Handler()
    private val disposables = CompositeDisposable()

    // Release cancels pending handler work and disposes every tracked subscription.
    override fun onRelease()
    {
        super.onRelease()

        handler.removeCallbacksAndMessages(null)
        disposables.dispose()
    }

    override fun onPasswordChanged(password: String?)
    {
        // TextUtils.isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(password)) {
            Toasty.warning(context, R.string.password_input_hint).show()
        } else {
            val storedPassword = model.getPassword()
            val pair = model.getStoredPassword()
            // A password matching either of the two model sources is accepted.
            if (password == storedPassword || pair == password) {
                Toasty.info(context, R.string.successful).show()
                view.hideLoading()
            } else {
                Toasty.info(context, R.string.invaild_pw).show()
                view.showError()
                view.clearInput()
            }
        }
    }

    /**
     * submit a new password
     */
    override fun submitPassword(oldPassword: String?, newPassword: String?)
    {
        // The checks run in order, so only the first missing field is reported.
        if (TextUtils.isEmpty(oldPassword)) {
            Toasty.warning(context, R.string.old_pw_can_not_be_empty).show()
        } else if (TextUtils.isEmpty(newPassword)) {
            Toasty.warning(context, R.string.new_pw_can_not_be_empty).show()
        } else {
            // Nullness was checked through TextUtils, which Kotlin cannot smart-cast, hence
            // orEmpty().
            val checkPasswordFormat = checkPasswordFormat(newPassword.orEmpty())

            // A null first element counts as a failed check.
            if (checkPasswordFormat.first == true) {
                val storedPassword = model.getPassword()
                val pair = model.getStoredPassword()
                if (oldPassword == storedPassword || oldPassword == pair) {
                    // The new password is saved only after the old one matches one of the two
                    // sources.
                    model.savePassword(newPassword)

                    Toasty.info(context, R.string.set_new_password_success).show()

                    view.toggleChangeDialog(false)

                    view.showMessage(newPassword)
                } else {
                    Toasty.error(context, R.string.old_pw_wrong).show()

                    view.showLoading()
                }
            } else {
                // A null reason shows as an empty message.
                Toasty.info(context, checkPasswordFormat.second.orEmpty()).show()
            }
        }
    }


    /**
     * check whether the format of password is valid or not
     * @param password password (not null)
     * @return the returned object
     * if the first element (true) means success,
     * then the password is correct,
     * otherwise the password is not correct,
     * and the second element is the reason
     */
    private fun checkPasswordFormat(password: String): Pair<Boolean, String>
    {
        // Every input is accepted here, with an empty reason.
        return Pair(true, "")
    }
}
