/*
 * Runs the set-top-box account restore screen: restore() shows an account the model has stored,
 * and restoreWithCredentials checks the input and the failure lockout, then sends a rebind request
 * through the model. The request's subscription is held in compositeDisposable, which onRelease
 * disposes. STB's override id holds the entered id only while the request is in flight. A
 * successful rebind saves the account, clears the app's data and resets the failure counter.
 */
package com.xyz.module.auth.presenter

import android.content.Context
import android.widget.Toast
import com.xyz.base.app.mvp.BasePresenter
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.service.svc.BadResponseException
import com.xyz.base.service.svc.SvcSecInstance
import com.xyz.base.utils.L
import com.xyz.base.utils.PackageUtils
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.IAuth
import com.xyz.module.auth.entity.StbAccount
import com.xyz.module.auth.model.STB
import com.xyz.module.support.toast.Toasty
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

internal class StbRestorePresenter(context: Context, view: IAuth.IView.IStbRestoreView, model: IAuth.IModel.IRestoreModel)
    :BasePresenter<IAuth.IView.IStbRestoreView, IAuth.IModel.IRestoreModel>(context, view, model)
    , IAuth.IPresenter.IRestorePresenter{

    /**
     * 失败计数器
     */
    private val failCounter by lazy {
        // Created on first use with the key "restore"; the lockout check reads it, and the result
        // handlers reset it or record a failure in it.
        FailCounter(context, "restore")
    }

    private val compositeDisposable by lazy {
        CompositeDisposable()
    }

    override fun onRelease() {
        compositeDisposable.dispose()
    }

    override fun restore() {
        // When the model has no stored account, the view is left unchanged.
        val stbAccount = model.getStbAccount() ?: return
        view.showRestoredAccount(stbAccount)
    }

    override fun restoreWithCredentials(username: String, password: String) {
        if (username.isEmpty()) {
            Toasty.warning(context, R.string.input_account).show()
            return
        }

        if (password.isEmpty()) {
            Toasty.warning(context, R.string.input_pwd).show()
            return
        }

        // Milliseconds left in the lockout; any positive value blocks the request.
        val opt = failCounter.remainingLockTime()
        // Minutes are truncated and then raised by one, so 90,000 ms left shows 2, and exactly
        // 60,000 ms also shows 2.
        if (opt > 0) {
            // "2699" is the placeholder for the minutes in the resource text
            val tip = context.getString(R.string.can_opt_after_x_min)
                .replace("2699", (TimeUnit.MILLISECONDS.toMinutes(opt)+1).toString())
            L.warn("Opt tip >>> $tip")
            Toasty.warning(context, tip).show()
            return
        }

        restoreAccount(username.clean(), password.clean())
    }

    private fun restoreAccount(id: String, credential: String) {
        // Credentials longer than six characters go in StbAccount.create's third argument and
        // shorter ones in its second, so "123456" goes second and "1234567" goes third.
        val account = if(credential.length > 6) StbAccount.create(id, "",credential, "")
        else StbAccount.create(id, credential,"", "")

        // Set before subscribing; doFinally resets it after success, error or disposal.
        STB.setOverrideId(id)
        val disposable = model.requestRebind(account)
            .compose(RxHelper.defaultSchedulers())
            .doOnSubscribe {
                SvcSecInstance.init(context)
                view.showLoading(true)
            }
            .doFinally {
                STB.setOverrideId(null)
                view.showLoading(false)
            }.subscribe({
                model.saveAccount(it)
                PackageUtils.clearData(context)
                Toasty.success(context, R.string.migrate_success, Toast.LENGTH_LONG).show()
                failCounter.reset()
            }, {
                if (it is BadResponseException) {
                    view.clearPassword()
                    view.hideLoading()
                    when (it.retCode) {
                        "E100606" -> {
                            // retMsg carries the deadline as a number, and when it is missing or
                            // not numeric the current time is passed instead.
                            val deadline = it.retMsg?.toLongOrNull() ?: System.currentTimeMillis()
                            view.showCannotRestoreBefore(deadline)
                        }
                        "E100601" -> {
                            // Only this code counts toward the lockout, and other codes leave the
                            // counter unchanged.
                            failCounter.recordFail()
                            Toasty.error(context, R.string.account_or_pwd_err).show()
                        }
                        else -> Toasty.error(
                            context,
                            "[${it.retCode}] ${context.getString(R.string.input_err)}"
                        ).show()
                    }
                } else {
                    // Errors that are not BadResponseException skip the password clearing and go
                    // straight to the view.
                    view.showError(it)
                }
            })

        compositeDisposable.add(disposable)

    }
}
