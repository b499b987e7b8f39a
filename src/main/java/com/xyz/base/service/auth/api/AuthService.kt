/*
 * Declares the authentication calls the rest of the app uses: device and set-top-box registration
 * and login, a test login, rebind, an online call and help config lookup, each returning a
 * Flowable of RESULT. AuthServiceImpl implements it by wrapping the arguments in request bodies
 * and forwarding them to AuthServiceInner.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.auth.bean.HelpConfig
import com.xyz.base.service.auth.bean.LoginResultBean
import com.xyz.base.service.auth.bean.RegResultBean
import com.xyz.base.service.auth.bean.StbRegResultBean
import com.xyz.base.service.svc.RESULT
import io.reactivex.Flowable

interface AuthService {
    fun register(authCode: String): Flowable<RESULT<RegResultBean>>
    /**
     * The defaults let callers omit the sub-product and location. The implementation passes
     * country and city on as nullable query values.
     */
    fun login(productCode: String, subProductCode: String = "", country: String? = null, city: String? = null): Flowable<RESULT<LoginResultBean>>
    fun fetchHelpConfig(queryCode: String, productCode: String): Flowable<RESULT<List<HelpConfig>>>
    fun stbRegister(authCode: String, userType: Int = 0): Flowable<RESULT<StbRegResultBean>>
    fun stbLogin(productCode: String, subProductCode: String = "", country: String? = null, city: String? = null): Flowable<RESULT<LoginResultBean>>
    fun stbTestLogin(productCode: String): Flowable<RESULT<LoginResultBean>>
    fun rebind(passwordOrAuthCode: String): Flowable<RESULT<StbRegResultBean>>
    fun online(): Flowable<RESULT<Any>>
}
