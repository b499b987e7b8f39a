/*
 * Binds the top-level IView and IModel contracts to BasePresenter for the index screen, adding no
 * members.
 */
package com.xyz.module.auth.presenter

import android.content.Context
import com.xyz.base.app.mvp.BasePresenter
import com.xyz.module.auth.contract.IAuth.IModel
import com.xyz.module.auth.contract.IAuth.IPresenter
import com.xyz.module.auth.contract.IAuth.IView

class StbIndexPresenter(context: Context, view: IView, model: IModel) :
        BasePresenter<IView, IModel>(context, view, model), IPresenter
