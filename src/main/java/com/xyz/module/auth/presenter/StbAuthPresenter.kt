/*
 * Handles activation code entry for the set-top box. submitPassword cleans the input and stops if
 * it is empty, a failure lockout is still running, or the model reports an existing binding;
 * otherwise it hands the code to submitCode. submitCode runs the model's auth request off the main
 * thread and saves and shows the returned account. On failure it turns server error codes into
 * toasts. Only an invalid-code response records a failure, and any success resets the counter.
 * Every subscription goes into one composite, which onRelease disposes.
 */
package com.xyz.module.auth.presenter

import android.content.Context
import android.widget.Toast
import com.xyz.base.app.mvp.BasePresenter
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.service.svc.BadResponseException
import com.xyz.base.utils.L
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.IAuth.IModel.IStbAuthModel
import com.xyz.module.auth.contract.IAuth.IPresenter.IStbAuthPresenter
import com.xyz.module.auth.contract.IAuth.IView.IStbAuthView
import com.xyz.module.auth.entity.StbAccount
import com.xyz.module.support.toast.Toasty
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit
import org.reactivestreams.Subscription

class StbAuthPresenter(context: Context, viewStb: IStbAuthView, modelStb: IStbAuthModel) :
        BasePresenter<IStbAuthView, IStbAuthModel>(context, viewStb, modelStb), IStbAuthPresenter {

    /**
     * Once onRelease disposes it, it stays disposed, so a subscription added later, for example by
     * submitCode, is disposed at once.
     */
    private val compositeDisposable by lazy { CompositeDisposable() }
    private val failCounter by lazy { FailCounter(context, "auth") }

    override fun onRelease() {
        compositeDisposable.dispose()
    }

    override fun submitPassword(authCode: String) {
        //防暴力请求 STARTS
        val clean = authCode.clean()
        // Input made only of separators or non-ASCII characters cleans to empty, for example "--"
        // becomes "", and is rejected here.
        if (clean.isEmpty()) {
            Toasty.warning(context, R.string.input_activation_code).show()
            return
        }
        // The value is treated as milliseconds; zero or less means no lockout is active.
        val remainingLockTime = failCounter.remainingLockTime()
        // The minutes shown are whole minutes plus one: 90000 ms gives 1 + 1 = 2 and 30000 ms
        // gives 0 + 1 = 1, so the tip never reads 0.
        if (remainingLockTime > 0) {
            // "2699" in the resource text stands for the number of minutes
            val tip = context.getString(R.string.can_opt_after_x_min)
                    .replace("2699", (TimeUnit.MILLISECONDS.toMinutes(remainingLockTime) + 1).toString())
            L.log("Opt tip >>> $tip")
            Toasty.info(context, tip).show()
            return
        }
        //防暴力请求 ENDS
        //不重复提交
        if (model.isBound()) {
            // A bound box is not submitted again here; the view shows its override prompt instead.
            view.showAuthOverride()
            return
        }
        submitCode(clean)
    }

    /**
     * When called directly, it skips the cleaning, lockout and binding checks of submitPassword.
     */
    override fun submitCode(authCode: String) {
        // The loading indicator is shown on subscribe and hidden in doFinally, which runs after
        // success, error or disposal.
        val disposable = model
                .requestAuth(authCode)
                .compose(RxHelper.defaultSchedulers())
                .doOnSubscribe(Consumer<Subscription> { view.showPrompt(authCode);view.showLoading(true) })
                .doFinally(Action { view.showLoading(false) })
                .subscribe(Consumer<StbAccount> { stbAccount ->
                    model.saveAccount(stbAccount)
                    view.showStbAccount(stbAccount)
                    // A successful activation clears the failure history used for the lockout.
                    failCounter.reset()
                }) { throwable ->
                    if (throwable is BadResponseException) {
                        var str_error = context.getString(R.string.registration_fail)
                        // Only E100804 counts toward the lockout; the other listed codes only pick
                        // a message, and unlisted codes keep the generic registration failure
                        // text.
                        when (throwable.retCode) {
                            "E100804" -> {
                                failCounter.recordFail()
                                str_error = context.getString(R.string.illegal_acode)
                            }
                            "E100805" -> str_error = context.getString(R.string.used_acode)
                            "E100806" -> str_error = context.getString(R.string.trial_code_cannot_use_any_more)
                            "E100018" -> str_error = context.getString(R.string.unavailable_acode)
                            "E100008" -> str_error = context.getString(R.string.unavailable_acode)
                        }
                        Toasty.error(context, "[" + throwable.retCode + "]" + str_error, Toast.LENGTH_LONG).show()
                        view.showLoading()
                        view.hideLoading()
                    } else {
                        // Errors that carry no server return code go to the view's generic error
                        // display and do not count as failures.
                        view.showError(throwable)
                    }
                }
        compositeDisposable.add(disposable)
    }
}

/** Keeps only the ASCII letters and digits of this string. */
fun String.clean(): String = filter { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }
