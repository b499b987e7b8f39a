package com.xyz.module.auth

import android.app.Application
import com.xyz.base.app.DefaultContentProvider
import com.xyz.module.auth.model.STB

/**
 * Initializes [AuthModule] with a product-ID provider taken from the STB account.
 */
class AuthInitialContentProvider : DefaultContentProvider() {

    /**
     * The product ID is read on every call, so it follows the current STB account.
     */
    override fun onCreate(): Boolean {
        AuthModule.init(context?.applicationContext as Application) {
            STB.getAccount()?.productCode
        }
        return true
    }
}
