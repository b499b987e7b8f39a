/*
 * An activity base that lazily creates its presenter and releases it when destroyed. It also
 * guards start-up: after onPostCreate it makes reflective calls on the fragment controller, and a
 * failing onStart leads to recreate.
 */
package com.xyz.base.app.mvp

import android.os.Bundle
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentController

abstract class MvpActivity<PRESENTER : IBaseContract.IPresenter>(@LayoutRes layout: Int = 0) :
    AppCompatActivity(layout), IBaseContract.IView {

    val presenter: PRESENTER by lazy { createPresenter() }

    abstract fun createPresenter(): PRESENTER

    @CallSuper
    override fun onDestroy() {
        super.onDestroy()
        // Reading the lazy presenter here creates it if it was never used, so release always has a
        // target.
        presenter.release()
    }

    override fun showLoading(show: Boolean, message: CharSequence?) {
    }

    override fun showError(error: Throwable, action: (() -> Unit)?) {
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The field and methods are looked up by the exact names given. Any exception, including a
        // missing name, is swallowed, and if the first call fails the second is tried with a null
        // Fragment.
        try { // 通过反射调用 FragmentController 的内部方法
            val f = FragmentActivity::class.java.getField("h")
            val fragmentController = f.get(this)
            try {
                FragmentController::class.java.getMethod("s").invoke(fragmentController)
            } catch (e: Exception) {
                FragmentController::class.java.getMethod("a", Fragment::class.java)
                    .invoke(fragmentController, null as Fragment?)
            }
        } catch (e: Exception) {
        }
    }

    override fun onStart() {
        try {
            super.onStart()
        } catch (e: Exception) {
            // An exception from the super call is swallowed, and the activity is rebuilt instead.
            recreate()
        }
    }

}
