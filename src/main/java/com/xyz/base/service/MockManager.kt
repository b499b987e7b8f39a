/*
 * Holds a weak reference to a context, set by setContext, from which the mock auth retcode string
 * resource is read.
 */
package com.xyz.base.service

import android.content.Context
import java.lang.ref.WeakReference

/**
 * 主要用于辅助Mock
 */
object MockManager {
    private lateinit var weakReference: WeakReference<Context>

    /**
     * 获取Mock数据的retcode
     */
    fun getMockAuthRetcode(): String? {
        // Throws if setContext was never called, and returns null once the context has been
        // collected.
        return weakReference.get()?.resources?.getString(R.string.mock_auth_retcode)
    }

    fun setContext(context: Context) {
        this.weakReference = WeakReference<Context>(context)
    }
}
