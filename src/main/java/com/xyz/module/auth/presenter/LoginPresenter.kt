/*
 * Runs the login screen's flow: it fills the view with a logo, account name and app label, then on
 * submit checks the network, calls the model's login and turns the outcome into view updates,
 * local broadcasts and timed device-event reports. Each login result is paired with the state
 * returned by AuthModule.checkAuthState. A rejected state is thrown as a BadResponseException and
 * handled by the same error branch as network or server failures. Every subscription goes into one
 * CompositeDisposable that onRelease disposes, and startTime is shared so each report carries
 * milliseconds since the last submit.
 */
package com.xyz.module.auth.presenter

import android.content.Context
import android.content.Intent
import android.os.Handler

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.xyz.base.app.collect.CompositeExReporter
import com.xyz.base.app.mvp.BasePresenter
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.reporter.action.ReporterManager
import com.xyz.base.service.svc.BadResponseException
import com.xyz.base.utils.NetworkUtils
import com.xyz.module.auth.AuthModule
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.ILogin
import com.xyz.module.auth.entity.AuthState
import com.xyz.module.support.toast.Toasty

import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.schedulers.Schedulers

import java.io.IOException

import retrofit2.HttpException

/**
 * the presenter is used for controlling
 * the [ILogin.IView.ISvcLoginView] and the [ILogin.IModel] to work together
 */
class LoginPresenter(context: Context, view: ILogin.IView.ISvcLoginView, model: ILogin.IModel) : BasePresenter<ILogin.IView.ISvcLoginView, ILogin.IModel>(context, view, model), ILogin.IPresenter
{
    // Used only in onRelease, where all of its pending callbacks and messages are cleared.
    private val handler = Handler()
    // Holds the logo and login subscriptions. Once disposed it disposes anything added later at
    // once, so calls after onRelease produce no view updates.
    private val disposables = CompositeDisposable()
    // Set at the start of onSubmit. Each reportDeviceEvent passes now minus this value, for
    // example 1500 for a login that failed 1.5 s after submit.
    private var startTime : Long = 0

    // Calls super first, then drops pending handler work and cancels any running login or logo
    // load.
    override fun onRelease()
    {
        super.onRelease()

        handler.removeCallbacksAndMessages(null)
        disposables.dispose()
    }

    override fun login()
    {
        // Logo load errors are only reported and never shown to the user.
        val disposable = model.loadLogo().subscribe({ view.showLogo(it) }, { CompositeExReporter.report(it) })
        disposables.add(disposable)

        view.showAccount(model.getAccountName())

        // Reads the application's label through the package manager and passes it to
        // view.showPasswordError.
        with(context.applicationInfo) {
            val title = loadLabel(context.packageManager).toString()

            view.showPasswordError(title)
        }
    }

    override fun onSubmit()
    {
        // Set before the network check. Every later report measures elapsed milliseconds from
        // here.
        startTime = System.currentTimeMillis()

        // without network connection, do not continue
        if (!NetworkUtils.isNetworkAvailable(context)) {
            // The false flag here, as on every finished outcome, is the opposite of the true used
            // while the request is running.
            view.showAccountName(
                    "${context.getString(R.string.fail_reason_no_available_network)}, ${context.getString(R.string.fail_opt_check_network)}",
                    false
            )

            ReporterManager.reportDeviceEvent(context, "E100086", (System.currentTimeMillis() - startTime).toString())

            return
        }

        // Maps each login result to a pair of (auth state, result), so the subscriber can branch
        // on the state and still keep the raw result. The work is then scheduled with io and the
        // main thread, and defaultSchedulers is applied after that.
        val disposable = model.login().compose(FlowableTransformer { f ->
            f.flatMap { result ->
                Flowable.just(Pair(AuthModule.checkAuthState(result), result))
            }
        }).compose(RxHelper.schedulers(Schedulers.io(), AndroidSchedulers.mainThread()))
                .compose(RxHelper.defaultSchedulers())
                .doOnSubscribe {
                    // Shows the in-progress message with the flag set to true as soon as the
                    // request is subscribed.
                    view.showAccountName(context.getString(R.string.getting_authorization_information), true)
                }.subscribe({ (authState, loginResult) ->
                    when (authState) {
                        AuthState.OK -> {
                            // Only the OK branch stores the result on AuthModule, opens the main
                            // page and sends the local broadcast.
                            AuthModule.loginResult = loginResult

                            view.setPasswordVisible(true)
                            view.openMainPage()

                            view.showAccountName(context.getString(R.string.successful), false)

                            LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.xyz.module.auth.START_CHECK_LOGIN_CHANGE"))
                        }
                        // RxJava's lambda subscriber catches a throw from onNext, cancels upstream
                        // and passes the exception to the error consumer. These states therefore
                        // reach the BadResponseException branch with retCode equal to the state
                        // code, and skip the report on the last line of this block.
                        AuthState.EXPIRED -> throw BadResponseException(authState.stateCode, context.getString(R.string.authorization_has_expired))
                        AuthState.NOT_MATCH -> throw BadResponseException(authState.stateCode, context.getString(R.string.auth_info_not_match))
                        AuthState.TB_AU_NET_ERR -> throw BadResponseException(authState.stateCode, context.getString(R.string.tb_au_network_err))
                        AuthState.TB_AU_SERVER_ERR -> throw BadResponseException(authState.stateCode, context.getString(R.string.tb_au_server_err))
                        AuthState.TB_USER_PW_ERR -> throw BadResponseException(authState.stateCode, context.getString(R.string.tb_au_fail_invaild_pw))
                        AuthState.TB_LOGIN_REPEAT -> throw BadResponseException(authState.stateCode, context.getString(R.string.tb_repeat_login))
                        AuthState.TB_USER_BAN -> throw BadResponseException(authState.stateCode, context.getString(R.string.tb_user_banned))
                        AuthState.UNKNOWN_STATE_ERR -> throw BadResponseException(authState.stateCode, context.getString(R.string.fail_reason_unknown_err))
                        else -> {
                        }
                    }

                    // Only OK and states not listed above get here, and each is reported under its
                    // own state code.
                    ReporterManager.reportDeviceEvent(context, authState.stateCode, (System.currentTimeMillis() - startTime).toString())
                }, { originalThrowable ->
                    val throwable = if (originalThrowable is CompositeException) originalThrowable.exceptions.first() else originalThrowable

                    // A CompositeException is first reduced to its first inner exception, so both
                    // the report and the type checks below see that one.
                    CompositeExReporter.report(throwable)

                    if (throwable is BadResponseException) {
                        // The server's message is the default hint, and login_fail is used when it
                        // is null. A code that is not listed keeps this hint.
                        var hint = throwable.retMsg ?: context.getString(R.string.login_fail)
                        var requireAuthInfo = false
                        var needAuth = false

                        // Replaces the hint for known codes and sets at most one flag. For
                        // example, "E100021" gives the not-authorized text and requireAuthInfo =
                        // true.
                        when (throwable.retCode) {
                            "E100003" -> hint = "${context.getString(R.string.login_fail)}, ${context.getString(R.string.sn_can_not_empty)}"
                            "E100014" -> hint = "${context.getString(R.string.login_fail)}, ${context.getString(R.string.fail_opt_retry)}"
                            "E100016" -> hint = context.getString(R.string.area_limited)
                            "E100020" -> {
                                hint = context.getString(R.string.authorization_has_expired)
                                requireAuthInfo = true
                            }
                            "E100021" -> {
                                hint = context.getString(R.string.not_authorized_for_use)
                                requireAuthInfo = true
                            }
                            "E100022" -> {
                                hint = context.getString(R.string.device_banned)
                                needAuth = true
                            }
                            "E100403" -> {
                                hint = context.getString(R.string.authorization_has_expired)
                                requireAuthInfo = true
                            }
                            "E100407" -> hint = context.getString(R.string.service_not_available)
                            "E200001" -> {
                                hint = context.getString(R.string.auth_info_not_match)
                                requireAuthInfo = true
                            }
                        }

                        // The code is always shown as a prefix, e.g. "[E100016] " followed by the
                        // area-limit text.
                        view.showAccountName("[${throwable.retCode}] $hint", false)

                        if (requireAuthInfo) {
                            view.openAuthPage("[${throwable.retCode}] $hint")
                            Toasty.warning(context, R.string.need_auth_code).show()
                        } else if (needAuth) {
                            view.openBannedPage()
                            Toasty.warning(context, R.string.device_banned).show()
                        } else {
                            // Only codes that set neither flag stay on this page and call
                            // setLoading(true).
                            view.setLoading(true)
                        }

                        ReporterManager.reportDeviceEvent(context, throwable.retCode, (System.currentTimeMillis() - startTime).toString())
                    } else {
                        // Only the wrapped cause is checked here. A throwable with no cause goes
                        // to the null-cause path below.
                        val cause = throwable.cause

                        var hint = context.getString(R.string.fail_reason_unknown_err)

                        // An HTTP 403 is reported as E100016, the same code the area-limit server
                        // response uses, and it gets no retry suffix.
                        if (cause is HttpException && cause.code() == 403) {
                            hint = context.getString(R.string.area_limited)

                            ReporterManager.reportDeviceEvent(context, "E100016", (System.currentTimeMillis() - startTime).toString())
                        } else {
                            if (cause != null) {
                                // An IO cause is reported as E100086, the same code as the
                                // no-network exit, and any other cause as E100087.
                                hint = if (cause is IOException) {
                                    ReporterManager.reportDeviceEvent(context, "E100086", (System.currentTimeMillis() - startTime).toString())

                                    context.getString(R.string.fail_reason_network_connection_fail)
                                } else {
                                    ReporterManager.reportDeviceEvent(context, "E100087", (System.currentTimeMillis() - startTime).toString())

                                    context.getString(R.string.fail_reason_unknown_err)
                                }
                            } else {
                                ReporterManager.reportDeviceEvent(context, "E100087", (System.currentTimeMillis() - startTime).toString())
                            }

                            // Produces, for example, "<connection failure text>, <retry text>".
                            hint = "$hint, ${context.getString(R.string.fail_opt_retry)}"
                        }

                        view.showAccountName(hint, false)
                        // Every path in this branch ends in setLoading(true). No page is opened
                        // here.
                        view.setLoading(true)
                    }
                })

        disposables.add(disposable)
    }
}
