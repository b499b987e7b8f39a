/*
 * Runs the set-top-box login screen's logic. On submit it checks for a stored STB account: with
 * none it sends the user to sign-in, otherwise it checks the network and runs the model's login
 * stream. Each result is paired with the state from AuthModule.checkAuthState. An OK state stores
 * the result, opens the main page and sends a local broadcast, while other states are thrown as
 * BadResponseException and land in the shared error handler. That handler maps error codes to
 * messages and view actions, and reports a device event with the elapsed milliseconds since
 * startTime. Every subscription goes into one CompositeDisposable, which onRelease disposes.
 */
package com.xyz.module.auth.presenter

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.xyz.base.app.collect.CompositeExReporter
import com.xyz.base.app.mvp.BasePresenter
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.reporter.action.ReporterManager
import com.xyz.base.service.svc.BadResponseException
import com.xyz.base.utils.L
import com.xyz.base.utils.NetworkUtils
import com.xyz.base.utils.kt.isNull
import com.xyz.module.auth.AuthModule
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.ILogin
import com.xyz.module.auth.entity.AuthState
import com.xyz.module.auth.model.STB
import com.xyz.module.support.toast.Toasty

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.schedulers.Schedulers

import java.io.IOException

import retrofit2.HttpException

/**
 * Passes context, view and model to BasePresenter, whose context, view and model properties are
 * used throughout.
 */
class StbLoginPresenter(context: Context, view: ILogin.IView.IStbLoginView, model: ILogin.IModel)
    : BasePresenter<ILogin.IView.IStbLoginView, ILogin.IModel>(context, view, model), ILogin.IPresenter {

    /**
     * Holds the logo and login subscriptions so onRelease can cancel them together; after dispose,
     * any later add is disposed at once by RxJava.
     */
    private val disposables = CompositeDisposable()

    /**
     * Start of the current network login attempt, shared by every ReporterManager call in doLogin
     * as the base for the reported duration string.
     */
    private var startTime: Long = 0

    init {
        // Runs at construction so STB is ready before onSubmit calls STB.getAccount.
        STB.init(context)
    }

    override fun login() {
        // Loads the logo asynchronously; on failure the trace is printed and showLogo is never
        // called.
        disposables.add(model.loadLogo().subscribe({
            view.showLogo(it)
        }, {
            it.printStackTrace()
        }))
        view.showAccount(model.getAccountName())
        // Passes the application's display label, read through its ApplicationInfo and
        // PackageManager.
        view.showPasswordError(context.applicationInfo.loadLabel(context.packageManager).toString())
    }

    override fun onSubmit() {
        // This local shadows the startTime field; since doLogin returns right after subscribing,
        // the logged time covers only the synchronous check, not the network round trip.
        val startTime = System.currentTimeMillis()

        // With no stored account no request is made; the user is told to sign in and shown the
        // sign-in view.
        if (STB.getAccount().isNull()) {
            Toasty.makeTextRes(context, R.string.device_need_to_sign_in).show()
            view.showSignIn()
        } else {
            doLogin()
        }

        L.log("Login >>> ${System.currentTimeMillis() - startTime}ms")
    }

    private fun doLogin() {
        if (NetworkUtils.isNetworkAvailable(context)) {
            // Reset for each attempt so reported durations are measured from this request.
            startTime = System.currentTimeMillis()
            disposables.add(model.login()
                    .compose {
                        // Pairs each login result with its checked state so the subscriber can use
                        // both.
                        it.flatMap {
                            val checkState = AuthModule.checkAuthState(it)
                            Flowable.just(Pair(checkState, it))
                        }
                    }
                    .compose(RxHelper.schedulers(Schedulers.io(), AndroidSchedulers.mainThread()))
                    .compose(RxHelper.defaultSchedulers())
                    .doOnSubscribe({
                        // Shows the fetching-authorization message while the request is in flight.
                        view.showAccountName(context.getString(R.string.getting_authorization_information), true)
                    })
                    .subscribe({
                        val state = it.first
                        val result = it.second
                        // Only OK and states outside the listed ones reach the success report
                        // below.
                        when (state) {
                            AuthState.OK -> {
                                AuthModule.loginResult = result
                                view.setPasswordVisible(true)
                                view.openMainPage()
                                view.showAccountName(context.getString(R.string.successful), false)
                                LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.xyz.module.auth.START_CHECK_LOGIN_CHANGE"))
                            }
                            // An exception thrown in onNext cancels the stream and goes to the
                            // error consumer below, so these states take the BadResponseException
                            // path with their stateCode as retCode.
                            AuthState.EXPIRED -> throw BadResponseException(state.stateCode, context.getString(R.string.authorization_has_expired))
                            AuthState.NOT_MATCH -> throw BadResponseException(state.stateCode, context.getString(R.string.auth_info_not_match))

                            AuthState.TB_AU_NET_ERR -> throw BadResponseException(state.stateCode, context.getString(R.string.tb_au_network_err))
                            AuthState.TB_AU_SERVER_ERR -> throw BadResponseException(state.stateCode, context.getString(R.string.tb_au_server_err))
                            AuthState.TB_USER_PW_ERR -> throw BadResponseException(state.stateCode, context.getString(R.string.tb_au_fail_invaild_pw))
                            AuthState.TB_LOGIN_REPEAT -> throw BadResponseException(state.stateCode, context.getString(R.string.tb_repeat_login))
                            AuthState.TB_USER_BAN -> throw BadResponseException(state.stateCode, context.getString(R.string.tb_user_banned))
                            // Any state not listed falls here: nothing is shown, but the state is
                            // still reported.
                            AuthState.UNKNOWN_STATE_ERR -> throw BadResponseException(state.stateCode, context.getString(R.string.fail_reason_unknown_err))
                            else -> {

                            }
                        }

                        // 报告当前登陆结果
                        ReporterManager.reportDeviceEvent(context, state.stateCode, (System.currentTimeMillis() - startTime).toString())
                    }, {
                        it.printStackTrace()

                        // A CompositeException is unwrapped to its first inner exception, so only
                        // that one is classified and reported.
                        var t = it
                        if (t is CompositeException) {
                            t = t.exceptions.first()
                        }

                        CompositeExReporter.report(t)

                        if (t is BadResponseException) {
                            var errStr: String
                            var secondTips = context.getString(R.string.login_fail)
                            var isAuthExpired: Boolean = false
                            var isDeviceBaned: Boolean = false
                            // Expiry codes send the user to sign-in, E100022 opens the banned
                            // page, and all other codes only show the message and call
                            // setLoading(true).
                            when (t.retCode) {
                                "E100003" -> errStr = context.getString(R.string.login_fail) + ", " + context.getString(R.string.sn_can_not_empty)
                                "E100014" -> errStr = context.getString(R.string.login_fail) + ", " + context.getString(R.string.fail_opt_retry)
                                "E100016" -> errStr = context.getString(R.string.area_limited)
                                "E100020" -> {
                                    isAuthExpired = true
                                    errStr = context.getString(R.string.authorization_has_expired)
                                    secondTips = context.getString(R.string.account_expired_and_re_register)
                                }

                                "E100403" -> {
                                    isAuthExpired = true
                                    errStr = context.getString(R.string.authorization_has_expired)
                                    secondTips = context.getString(R.string.account_expired_and_re_register)
                                }

                                "E100021" -> {
                                    isAuthExpired = true
                                    errStr = context.getString(R.string.not_authorized_for_use)
                                    secondTips = context.getString(R.string.account_mirgated_and_re_mirgate)
                                }

                                "E100022" -> {
                                    isDeviceBaned = true
                                    errStr = context.getString(R.string.device_banned)
                                }

                                "E100023" -> errStr = context.getString(R.string.login_fail)
                                "E100407" -> errStr = context.getString(R.string.service_not_available)
                                "E200001" -> {
                                    isAuthExpired = true
                                    errStr = context.getString(R.string.auth_info_not_match)
                                }
                                else -> errStr = t.retMsg ?: context.getString(R.string.login_fail)
                            }

                            // The code prefixes the text; for example E100016 shows "[E100016] "
                            // followed by the area_limited string.
                            errStr = "[${t.retCode}] $errStr"
                            view.showAccountName(errStr, false)

                            // secondTips stays the generic login failure text unless the code
                            // branch replaced it, as for E100020, E100403 and E100021.
                            if (isAuthExpired) {
                                // 授权过期模式
                                view.showSignIn()

                                Toasty.makeText(context, secondTips, Toast.LENGTH_LONG).show()
                            } else {

                                if (isDeviceBaned) {
                                    // 设备被 BAN
                                    view.openBannedPage()
                                    Toasty.makeTextRes(context, R.string.device_banned).show()
                                } else {
                                    view.setLoading(true)
                                }
                            }

                            // Reports the server's retCode rather than a local code.
                            ReporterManager.reportDeviceEvent(context, t.retCode, (System.currentTimeMillis() - startTime).toString())
                        } else {
                            var errStr: String

                            // Errors that are not BadResponseException are classified by their
                            // cause: an HTTP 403 counts as an area limit (E100016), any
                            // IOException as a network failure (E100086), and everything else as
                            // unknown (E100087).
                            if (t.cause != null) {
                                var netErr = t.cause

                                if (netErr is HttpException && (netErr as HttpException).code() == 403) { // 地区限制
                                    ReporterManager.reportDeviceEvent(context, "E100016", (System.currentTimeMillis() - startTime).toString())
                                    errStr = context.getString(R.string.area_limited)
                                } else {
                                    // isAssignableFrom matches IOException and every subclass of
                                    // it, such as socket timeouts.
                                    errStr = if (t.cause != null && IOException::class.java.isAssignableFrom(t.cause!!.javaClass)) {

                                        ReporterManager.reportDeviceEvent(context, "E100086", (System.currentTimeMillis() - startTime).toString())
                                        context.getString(R.string.fail_reason_network_connection_fail)
                                    } else {
                                        ReporterManager.reportDeviceEvent(context, "E100087", (System.currentTimeMillis() - startTime).toString())
                                        context.getString(R.string.fail_reason_unknown_err)
                                    }

                                    // The retry hint is added only for network and unknown errors,
                                    // not for the area limit.
                                    errStr += ", " + context.getString(R.string.fail_opt_retry)
                                }
                            } else {
                                // Unknown err
                                ReporterManager.reportDeviceEvent(context, "E100087", (System.currentTimeMillis() - startTime).toString())
                                errStr = context.getString(R.string.fail_reason_unknown_err)
                                errStr += ", " + context.getString(R.string.fail_opt_retry)
                            }


                            // Every non-BadResponseException failure ends in the same two view
                            // calls, whatever its cause.
                            view.showAccountName(errStr, false)
                            view.setLoading(true)
                        }
                    })
            )
        } else {
            // Without a network no login request is made; the view gets the no-network and
            // check-network texts joined with a comma.
            val errStr = String.format("%s, %s",
                    context.getString(R.string.fail_reason_no_available_network),
                    context.getString(R.string.fail_opt_check_network))

            view.showAccountName(errStr, false)

            // Reset just before reporting, so the reported duration here is about "0".
            startTime = System.currentTimeMillis()

            ReporterManager.reportDeviceEvent(context, "E100086", (System.currentTimeMillis() - startTime).toString())
        }
    }

    /**
     * Disposing stops a pending login from calling the view after release.
     */
    override fun onRelease() {
        super.onRelease()

        handler.removeCallbacksAndMessages(null)
        disposables.dispose()
    }

    /**
     * Created during construction, in declaration order, with the no-argument Handler constructor,
     * so the constructing thread must have a Looper.
     */
    private val handler = Handler()
}
