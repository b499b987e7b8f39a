/*
 * Fills the info screen. Three model requests are zipped into one string array, location comes
 * from a separate stream, and the stored account is shown at once. onRelease disposes both
 * subscriptions together.
 */
package com.xyz.module.auth.presenter

import android.content.Context
import com.xyz.base.app.mvp.BasePresenter
import com.xyz.base.app.rx.RxHelper
import com.xyz.module.auth.contract.IAuth.IModel.IStbInfoModel
import com.xyz.module.auth.contract.IAuth.IPresenter.IStbInfoPresenter
import com.xyz.module.auth.contract.IAuth.IView.IStbInfoView
import com.xyz.module.auth.entity.Location
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

class StbInfoPresenter(context: Context, view: IStbInfoView, model: IStbInfoModel) :
        BasePresenter<IStbInfoView, IStbInfoModel>(context, view, model), IStbInfoPresenter {

    private val compositeDisposable by lazy { CompositeDisposable() }

    override fun loadInfo() {
        // The zip emits once every source has produced an item. With delayError set to true, a
        // failing source does not cut off the others, and 4 is the prefetch size.
        val disposable = Flowable.zipArray(Function<Array<Any>, Array<String>> { objects -> objects.map { it.toString() }.toTypedArray() }, true, 4, model.requestModel(), model.requestUDID(), model.getStbModel())
                .compose(RxHelper.defaultSchedulers())
                .subscribe(Consumer {
                    // The indices follow the argument order: 0 is requestModel, 1 is requestUDID
                    // and 2 is getStbModel.
                    view.showMessage(it[0])
                    view.showModel(it[1])
                    view.showSerial(it[2])
                }) { throwable -> view.showError(throwable) }
        compositeDisposable.add(disposable)

        val locationDisposable = model.requestLocation()
                .compose(RxHelper.defaultSchedulers())
                .subscribe(Consumer<Location> { location -> view.showLocation(location) }) { throwable -> view.showError(throwable) }
        compositeDisposable.add(locationDisposable)
        // This runs synchronously, so the account appears before either request returns.
        view.showAccount(model.getStbAccount())
    }

    override fun onRelease() {
        compositeDisposable.dispose()
    }

}
