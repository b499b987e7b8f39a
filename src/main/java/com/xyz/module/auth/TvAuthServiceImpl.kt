/*
 * Registers a TV auth service at a router path; its init does nothing.
 */
package com.xyz.module.auth

import android.content.Context
import com.alibaba.android.arouter.facade.annotation.Route
import com.xyz.module.authapi.TvAuthService

@Route(path = "/auth/service/auth")
class TvAuthServiceImpl : TvAuthService {
    override fun init(context: Context?) {}
}
