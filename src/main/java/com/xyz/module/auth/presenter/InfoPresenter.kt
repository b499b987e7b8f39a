/*
 * Loads the screen's info, logo and product data for the view. loadInfo starts three independent
 * model requests, each on the default schedulers, and adds all three to disposables. onRelease
 * disposes those subscriptions. The requests run concurrently with no ordering between them, and
 * each one updates only its own part of the view. Only the product request drives the loading
 * indicator, and the three requests handle their failures differently.
 */
package com.xyz.module.auth.presenter

import android.annotation.SuppressLint
import android.content.Context
import com.xyz.base.app.collect.CompositeExReporter
import com.xyz.base.app.mvp.BasePresenter
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.utils.L
import com.xyz.module.auth.AuthModule
import com.xyz.module.auth.contract.IInfo
import io.reactivex.disposables.CompositeDisposable

class InfoPresenter(
        context: Context,
        view: IInfo.IView,
        model: IInfo.IModel
) : BasePresenter<IInfo.IView, IInfo.IModel>(context, view, model), IInfo.IPresenter {

    private val disposables = CompositeDisposable()

    override fun onRelease() {
        super.onRelease()
        disposables.dispose()
    }

    @SuppressLint("CheckResult")
    override fun loadInfo() {
        // Info failures are swallowed: no report, no log, and no view change.
        val infoDisposable = model
                .loadInfo()
                .compose(RxHelper.defaultSchedulers())
                .subscribe({ info ->
                    view.showInfo(info)
                }, { _ ->
                })
        disposables.add(infoDisposable)

        val logoDisposable = model
                .loadLogo()
                .compose(RxHelper.defaultSchedulers())
                .subscribe({ logo -> view.showLogo(logo) }, { t ->
                    CompositeExReporter.report(t)
                    // A null message is logged as an empty string.
                    L.warn(t.message ?: "")
                })
        disposables.add(logoDisposable)

        // The product ids come from AuthModule.getProducts, spread as varargs. Loading is shown at
        // subscribe time and hidden on either error or completion.
        val productsDisposable = model
                .getProductInfo(*AuthModule.getProducts)
                .compose(RxHelper.defaultSchedulers())
                .doOnSubscribe { view.showLoading(true) }
                .subscribe(
                        { products -> view.showProducts(products) },
                        { t ->
                            view.showLoading(false)
                            CompositeExReporter.report(t)
                            L.warn(t.message ?: "")
                        },
                        { view.showLoading(false) }
                )
        disposables.add(productsDisposable)
    }
}
