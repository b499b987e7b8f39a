/*
 * Declares the view, model and presenter roles of the MVP base classes, and the default arguments
 * stay with the interface.
 */
package com.xyz.base.app.mvp

interface IBaseContract {

    interface IView {
        fun showLoading(show: Boolean, message: CharSequence? = null)

        fun showError(error: Throwable, action: (() -> Unit)? = null)
    }

    interface IModel {

        fun release()
    }

    interface IPresenter {

        fun release()

    }

}
