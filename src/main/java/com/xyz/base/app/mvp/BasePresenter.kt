/*
 * A presenter base holding a context, view and model, whose release also releases the model.
 */
package com.xyz.base.app.mvp

import android.content.Context

abstract class BasePresenter<VIEW : IBaseContract.IView, MODEL : IBaseContract.IModel>(
    val context: Context,
    val view: VIEW,
    protected val model: MODEL
) : IBaseContract.IPresenter {

    open fun onRelease() {}

    final override fun release() {
        // The presenter's own cleanup runs before the model is released.
        onRelease()
        model.release()
    }

}
