/*
 * Shows the set-top box's details on a routed page: device, model text, account, location and IP,
 * version, and a clock that ticks each second. `createPresenter` builds the presenter with this
 * fragment as its view, and `onActivityCreated` starts the clock and asks the presenter to load
 * the info. The presenter then pushes results through the `show*` callbacks, and each callback
 * writes into a `TextView` looked up by id. Each lookup goes through the nullable `view`, so a
 * callback that arrives with no view does nothing.
 */
package com.xyz.module.auth.ui.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.alibaba.android.arouter.facade.annotation.Route
import com.xyz.module.auth.AuthModule
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.IAuth
import com.xyz.module.auth.entity.Location
import com.xyz.module.auth.entity.StbAccount
import com.xyz.module.auth.model.ModelImpl
import com.xyz.module.auth.presenter.StbInfoPresenter
import com.xyz.module.support.toast.Toasty
import com.xyz.module.support.view.XyzButton
import java.util.Date

@Route(path = "/auth/page/tv/stb_info")
class StbInfoFragment : BaseAuthFragment<IAuth.IPresenter.IStbInfoPresenter>(R.layout.frag_stb_info),
    IAuth.IView.IStbInfoView {

    override fun createPresenter(): IAuth.IPresenter.IStbInfoPresenter =
        StbInfoPresenter(context!!, this, ModelImpl(context!!))

    override fun showModel(device: String) {
        view?.findViewById<TextView>(R.id.tv_device)?.text = device
    }

    override fun showMessage(model: String) {
        view?.findViewById<TextView>(R.id.tv_model)?.text = model
    }

    /**
     * The username falls back to "-" when the account is null. The account button appears only
     * when the user is logged in and an account exists. Each call that shows the button sets its
     * click listener again, replacing the earlier one.
     */
    override fun showAccount(account: StbAccount?) {
        view?.findViewById<TextView>(R.id.tv_user_account)?.text = account?.username ?: "-"
        if (!AuthModule.isLoggedIn() || account == null) {
            view?.findViewById<XyzButton>(R.id.btn_account)?.visibility = View.GONE
        } else {
            view?.findViewById<XyzButton>(R.id.btn_account)?.visibility = View.VISIBLE
            view?.findViewById<XyzButton>(R.id.btn_account)?.setOnClickListener {
                // If the fragment has no activity, the click does nothing.
                activity?.apply {
                    AuthModule.showAccountDialog(this)
                }
            }
        }
    }

    override fun showLocation(location: Location) {
        view?.findViewById<TextView>(R.id.tv_area)?.text = location.describe()
        view?.findViewById<TextView>(R.id.tv_ip)?.text = location.getIpAddress()
    }

    /**
     * This page does not show a loading state.
     */
    override fun showLoading(isLoading: Boolean, message: CharSequence?) {
    }

    override fun showSerial(version: String) {
        view?.findViewById<TextView>(R.id.tv_version)?.text = version
    }

    override fun showError(error: Throwable, callback: (() -> Unit)?) {
        // A throwable with no message is shown as its `toString()`.
        Toasty.error(context!!, error.message ?: error.toString()).show()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Refreshes the clock once a second while the view exists
        view?.findViewById<TextView>(R.id.tv_time)?.post(object : Runnable {
            override fun run() {
                view?.findViewById<TextView>(R.id.tv_time)?.text = Date(System.currentTimeMillis()).toString()
                // The next tick is posted through a fresh lookup. Once `view` is null, nothing is
                // posted and the chain of ticks ends.
                view?.findViewById<TextView>(R.id.tv_time)?.postDelayed(this, 1000L)
            }
        })
        // Loading starts only after the clock is running and the superclass setup is done.
        getPresenter().loadInfo()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
