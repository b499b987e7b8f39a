/*
 * A model base whose final release passes on to an overridable onRelease hook.
 */
package com.xyz.base.app.mvp

import android.content.Context

abstract class BaseModel(protected val context: Context) : IBaseContract.IModel {

    open fun onRelease() {
    }

    final override fun release() {
        onRelease()
    }

}
