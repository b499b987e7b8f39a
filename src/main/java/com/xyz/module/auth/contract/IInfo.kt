/*
 * Declares the MVP contract for the info page: the model emits info, a logo drawable and product
 * lists, the presenter has a single loadInfo entry, and the view shows each result.
 */
package com.xyz.module.auth.contract

import android.content.Context
import android.graphics.drawable.Drawable
import com.alibaba.android.arouter.launcher.ARouter
import com.xyz.base.app.mvp.IBaseContract
import com.xyz.module.auth.entity.Info
import com.xyz.module.auth.entity.Product
import io.reactivex.Flowable

interface IInfo {
    interface IModel : IBaseContract.IModel {
        fun loadInfo(): Flowable<Info>
        fun loadLogo(): Flowable<Drawable>
        /**
         * Takes any number of goods ids, including none, and emits lists of products.
         */
        fun getProductInfo(vararg goodsId: String): Flowable<List<Product>>
    }

    interface IPresenter : IBaseContract.IPresenter {
        fun loadInfo()
    }

    interface IView : IBaseContract.IView {
        fun showInfo(info: Info)
        fun showProducts(products: List<Product>)
        fun showLogo(logo: Drawable)

        companion object {
            // Opens the info page with no extras or flags.
            fun navigateToInfo(context: Context?) {
                ARouter.getInstance().build("/auth/page/tv/info").navigation(context)
            }
        }
    }
}
