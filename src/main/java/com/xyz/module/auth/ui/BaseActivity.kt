/*
 * Base for auth MVP screens that ties dialog visibility to key handling and offers an optional
 * press-back-twice exit. While a dialog that uses this activity as its show and dismiss listener
 * is up, every key event is consumed. Subclasses build their views in initView, which onCreate
 * calls after the superclass setup.
 */
package com.xyz.module.auth.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import androidx.annotation.CallSuper
import com.xyz.base.app.mvp.IBaseContract
import com.xyz.base.app.mvp.MvpActivity
import com.xyz.module.auth.R
import com.xyz.module.support.toast.Toasty

abstract class BaseActivity<PRESENTER : IBaseContract.IPresenter>(layoutId: Int) : MvpActivity<PRESENTER>(layoutId), DialogInterface.OnShowListener, DialogInterface.OnDismissListener, IBaseContract.IView {
    private var dialogShowing = false

    override fun showLoading(showing: Boolean, text: CharSequence?) {}

    override fun showError(error: Throwable, function: (() -> Unit)?) {}

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Returning true without dispatching swallows every key, back included, while such a
        // dialog shows.
        return dialogShowing || super.dispatchKeyEvent(event)
    }

    private var doubleBackToExit = false

    fun setDoubleBackToExit(mode: Boolean) {
        doubleBackToExit = mode
    }

    private var lastBackPressTime: Long = 0

    override fun onBackPressed() {
        if (doubleBackToExit) {
            // A second back press within two seconds leaves the screen
            val now = System.currentTimeMillis()
            // Presses at 10000 and 11500 ms: 12000 > 11500, so the second press leaves. A press at
            // 12000 or later only toasts again and restarts the window. Starting from 0, the first
            // press always toasts.
            if (lastBackPressTime + 2000 <= now) {
                lastBackPressTime = now

                Toasty.normal(this, R.string.double_confirm_to_exit).show()
            } else {
                super.onBackPressed()
            }
        } else {
            super.onBackPressed()
        }
    }

    @CallSuper
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initView()
    }

    protected abstract fun initView()

    override fun onShow(dialog: DialogInterface) {
        dialogShowing = true
    }

    override fun onDismiss(dialog: DialogInterface) {
        dialogShowing = false
    }
}
