/*
 * Shows one auth fragment, chosen by the int extra "what", in the fl_stb_index container, and
 * keeps it in page so that back presses go to it first. The presenter gets this activity as its
 * view and a ModelImpl built on it.
 */
package com.xyz.module.auth.ui

import com.alibaba.android.arouter.facade.annotation.Route
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.IAuth
import com.xyz.module.auth.model.ModelImpl
import com.xyz.module.auth.presenter.StbIndexPresenter
import com.xyz.module.auth.ui.fragment.BaseAuthFragment

/**
 * Host of the STB pages: "what" picks the page (0 guide, 1 recovery, 2 auth, as IAuth.IView
 * navigates; 3 info). Back goes through the shown page first.
 */
@Route(path = "/auth/page/tv/stb_index", extras = -1)
class StbIndexActivity : BaseActivity<IAuth.IPresenter>(R.layout.activity_stb_index), IAuth.IView {

    private var page: BaseAuthFragment<*>? = null

    override fun createPresenter(): IAuth.IPresenter = StbIndexPresenter(this, this, ModelImpl(this))

    override fun initView() {
        // A missing or unknown value gives the guide page.
        val fragment = when (intent.getIntExtra("what", 0)) {
            1 -> IAuth.IView.getRecoveryFragment(this)
            2 -> IAuth.IView.getAuthFragment(this)
            3 -> IAuth.IView.getInfoFragment(this)
            else -> IAuth.IView.getGuideFragment(this)
        }
        page = fragment
        supportFragmentManager.beginTransaction().replace(R.id.fl_stb_index, fragment).commit()
    }

    override fun onBackPressed() {
        // interceptBack gets a callback that runs the default back. If it returns anything but
        // true, or no page is set, the activity handles back itself.
        if (page?.interceptBack { super.onBackPressed() } != true) super.onBackPressed()
    }
}
