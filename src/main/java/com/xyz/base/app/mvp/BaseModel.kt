package com.xyz.base.app.mvp

import android.content.Context

abstract class BaseModel(private val context: Context) : IBaseContract.IModel {

    protected fun getContext(): Context {
        return context
    }

    open fun onRelease() {
    }

    /**
     * Final, so subclasses hook in only through onRelease.
     */
    final override fun release() {
        onRelease()
    }

}
