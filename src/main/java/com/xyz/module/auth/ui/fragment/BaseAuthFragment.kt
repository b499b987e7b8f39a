/*
 * Base for auth-module MVP fragments; interceptBack lets a subclass take over the back press,
 * which by default never happens.
 */
package com.xyz.module.auth.ui.fragment

import com.xyz.base.app.mvp.IBaseContract.IPresenter
import com.xyz.base.app.mvp.MvpFragment

abstract class BaseAuthFragment<PRESENTER : IPresenter>(layoutRes: Int) : MvpFragment<PRESENTER>(layoutRes) {

    open fun interceptBack(onBackPressed: () -> Unit): Boolean = false
}
