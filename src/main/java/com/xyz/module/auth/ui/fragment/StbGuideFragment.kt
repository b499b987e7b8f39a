/*
 * Guide screen with two focusable choices that navigate to the auth page or the recovery page
 * through IAuth.IView. It records the id of the focused view on pause and requests focus on that
 * id on resume. A global focus-change listener calls refreshFocus on every focus move, and its
 * reference is kept so onDestroyView can remove that same instance.
 */
package com.xyz.module.auth.ui.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver

import com.alibaba.android.arouter.facade.annotation.Route
import com.xyz.base.tvwidget.focusable.FocusableItemContainer
import com.xyz.module.auth.R
import com.xyz.module.auth.contract.IAuth
import com.xyz.module.auth.model.ModelImpl
import com.xyz.module.auth.presenter.StbGuidePresenter
import com.xyz.module.support.toast.Toasty

@Route(path = "/auth/page/tv/stb_guide")
class StbGuideFragment :
    BaseAuthFragment<IAuth.IPresenter.IGuidePresenter>(R.layout.frag_stb_guide),
    IAuth.IView.IStbGuideIView {
    // Id of the view that had focus when the page was paused, restored on resume
    private var focusedViewId: Int = View.NO_ID

    /**
     * Held so the exact listener instance that was added can be removed later.
     */
    private var focusChangeListener: ViewTreeObserver.OnGlobalFocusChangeListener? = null

    private fun findAuthContainer(): FocusableItemContainer? {
        return view?.findViewById(R.id.fic_auth)
    }

    private fun findRecoveryContainer(): FocusableItemContainer? {
        return view?.findViewById(R.id.fic_recovery)
    }

    private fun openAuthPage() {
        activity?.let { IAuth.IView.navigateToAuth(it) }
    }

    private fun openRecoveryPage() {
        activity?.let { IAuth.IView.navigateToRecovery(it) }
    }

    override fun showLoading(loading: Boolean, message: CharSequence?) {
    }

    private fun refreshFocus() {
    }

    override fun onResume() {
        super.onResume()
        // On the first resume focusedViewId is still NO_ID, for which findViewById returns null,
        // so no focus is requested.
        view?.findViewById<View>(focusedViewId)?.requestFocus()
    }

    override fun onPause() {
        super.onPause()
        // A focused view without an id stores NO_ID, so the next resume restores nothing.
        view?.findFocus()?.apply {
            focusedViewId = id
        }
    }

    override fun createPresenter(): IAuth.IPresenter.IGuidePresenter {
        return StbGuidePresenter(
            context!!,
            this,
            ModelImpl(context!!)
        )
    }

    /**
     * refreshFocus runs once here, then again on every focus change anywhere in this view tree.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val listener = ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
            refreshFocus()
        }
        focusChangeListener = listener
        view.viewTreeObserver.addOnGlobalFocusChangeListener(listener)
        findRecoveryContainer()?.setOnClickListener {
            openRecoveryPage()
        }
        findAuthContainer()?.setOnClickListener {
            openAuthPage()
        }
        refreshFocus()
    }

    override fun showError(error: Throwable, onFinish: (() -> Unit)?) {
        Toasty.error(context!!, error.message ?: error.toString()).show()
    }

    /**
     * The listener is removed first and the field is cleared, so a later view never tries to
     * remove a stale listener.
     */
    override fun onDestroyView() {
        focusChangeListener?.let { view?.viewTreeObserver?.removeOnGlobalFocusChangeListener(it) }
        focusChangeListener = null
        super.onDestroyView()
    }
}
