/*
 * Verifies an authorization code through the model and reports the outcome through the view and
 * toasts. authorize first checks the network, then ignores an empty code, then subscribes to
 * model.verifyService on the default schedulers. Each subscription goes into disposables, which
 * onRelease disposes so that pending callbacks stop reaching a released view. A success updates
 * the authorized flag, while failures are reported and then turned into messages according to
 * their exception type.
 */
package com.xyz.module.auth.presenter

import android.content.Context
import android.text.TextUtils
import android.widget.Toast
import com.xyz.aaaservice.support.AAAManager
import com.xyz.base.app.collect.CompositeExReporter
import com.xyz.base.app.mvp.BasePresenter
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.service.svc.BadResponseException
import com.xyz.base.utils.L
import com.xyz.base.utils.NetworkUtils
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.IAuth
import com.xyz.module.support.toast.Toasty
import io.reactivex.disposables.CompositeDisposable
import java.io.IOException

class AuthPresenter(context: Context,
                    view: IAuth.IView.ISvcAuthView,
                    model: IAuth.IModel.ISvcAuthModel)
    : BasePresenter<IAuth.IView.ISvcAuthView, IAuth.IModel.ISvcAuthModel>(
        context,
        view,
        model
), IAuth.IPresenter.ISvcAuthPresenter {

    /**
     * Collects the subscriptions started by authorize so onRelease can cancel them together; once
     * disposed, RxJava's CompositeDisposable immediately disposes anything added later.
     */
    private val disposables = CompositeDisposable()

    override fun onRelease() {
        super.onRelease()
        disposables.dispose()
    }

    override fun authorize(authCode: String) {
        // With no network the request is never built, and the user only sees the toast from the
        // else branch.
        if (NetworkUtils.isNetworkAvailable(context)) {
            // An empty code returns silently, with no toast and no view change.
            if (TextUtils.isEmpty(authCode)) {
                return
            }
            val disposable = model
                    .verifyService(authCode)
                    .compose(RxHelper.defaultSchedulers())
                    .doOnSubscribe { _ ->
                        view.showLoading(true)
                        // Loading is shown and the status is hidden at subscribe time; the error
                        // and completion callbacks restore both.
                        view.showAuthStatus(false)
                    }
                    .subscribe({ authorized ->
                        view.setAuthorized(authorized)
                        // When the result is true, AAAManager.reset() runs and loading is hidden
                        // at once; when it is false, the input is cleared so a new code can be
                        // typed.
                        if (authorized) {
                            Toasty.success(context, R.string.auth_success).show()
                            AAAManager.reset()

                            view.hideLoading()
                        } else {
                            Toasty.error(context, R.string.auth_code_not_available).show()
                            view.clearInput()
                        }
                    }, { t ->
                        CompositeExReporter.report(t)

                        // Server rejections start from the generic message, and only the four
                        // listed retCodes replace it. For example, "E100805" gives used_acode,
                        // while an unlisted code keeps auth_code_not_available.
                        if (t is BadResponseException) {
                            var message = context.resources.getString(R.string.auth_code_not_available)
                            when (t.retCode) {
                                "E100008" ->
                                    message = context.getString(R.string.unavailable_acode)
                                "E100018" ->
                                    message = context.getString(R.string.unavailable_acode)
                                "E100804" ->
                                    message = context.getString(R.string.illegal_acode)
                                "E100805" ->
                                    message = context.getString(R.string.used_acode)
                            }
                            Toasty.error(context, message, Toast.LENGTH_LONG).show()
                            L.error("授权失败， code[" + t.retCode + "], message[" + t.retMsg + "]")

                            // Input is cleared only for server rejections; the network and
                            // unknown-error paths keep the typed code for a retry.
                            view.clearInput()
                        } else {
                            val err: String
                            val opt = context.getString(R.string.fail_opt_retry)
                            // This tests t.cause, not t itself, so only a throwable that wraps an
                            // IOException selects the network-failure text.
                            if (t.cause is IOException) {
                                err = context.getString(R.string.fail_reason_network_connection_fail)
                            } else {
                                err = context.getString(R.string.fail_reason_unknown_err)
                            }
                            Toasty.normal(context, String.format("%s, %s", err, opt)).show()
                        }

                        // The completion callback does not run after an error, so the error path
                        // restores loading and status itself.
                        view.showLoading(false)
                        view.showAuthStatus(true)
                    }, {
                        view.showLoading(false)
                        view.showAuthStatus(true)
                    })

            disposables.add(disposable)
        } else {
            val err = context.getString(R.string.fail_reason_no_available_network)
            val opt = context.getString(R.string.fail_opt_check_network)
            Toasty.normal(context, String.format("%s, %s", err, opt)).show()
        }
    }

    companion object
}
