/*
 * A presenter for the guide screen with no members of its own; all behaviour comes from
 * BasePresenter with the guide view and model.
 */
package com.xyz.module.auth.presenter

import android.content.Context
import com.xyz.base.app.mvp.BasePresenter
import com.xyz.module.auth.contract.IAuth.IModel.IGuideModel
import com.xyz.module.auth.contract.IAuth.IPresenter.IGuidePresenter
import com.xyz.module.auth.contract.IAuth.IView.IStbGuideIView

class StbGuidePresenter(context: Context, view: IStbGuideIView, model: IGuideModel) :
        BasePresenter<IStbGuideIView, IGuideModel>(context, view, model), IGuidePresenter {
}
