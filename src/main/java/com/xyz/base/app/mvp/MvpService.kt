/*
 * A service base that creates its presenter on first access and releases it in onDestroy, which
 * creates one if none was used. Its view callbacks do nothing by default.
 */
package com.xyz.base.app.mvp

import android.app.Service
import androidx.annotation.CallSuper

abstract class MvpService<PRESENTER : IBaseContract.IPresenter> : Service(), IBaseContract.IView {

    val presenter: PRESENTER by lazy { createPresenter() }

    abstract fun createPresenter(): PRESENTER

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()
        presenter.release()
    }

    override fun showLoading(show: Boolean, message: CharSequence?) {

    }

    override fun showError(error: Throwable, action: (() -> Unit)?) {

    }


}
