/*
 * Adapts the plain-argument AuthService calls to the Retrofit interface AuthServiceInner. Each
 * method builds the matching RequestBody subclass from its arguments and returns the inner call's
 * Flowable. The three login paths also copy the server time from every emitted result into
 * ServerTimeHolder. The class keeps no state beyond the injected inner service.
 */
package com.xyz.base.service.auth.api

import com.xyz.base.service.auth.bean.HelpConfig
import com.xyz.base.service.auth.bean.LoginResultBean
import com.xyz.base.service.auth.bean.RegResultBean
import com.xyz.base.service.auth.bean.StbRegResultBean
import com.xyz.base.service.svc.RESULT
import io.reactivex.Flowable

internal class AuthServiceImpl(private val authServiceInner: AuthServiceInner): AuthService {
    override fun fetchHelpConfig(queryCode: String, productCode: String): Flowable<RESULT<List<HelpConfig>>> {
        return authServiceInner.helpConfig(HelpConfigRequestBody(queryCode, productCode))
    }

    override fun stbRegister(authCode: String, userType: Int): Flowable<RESULT<StbRegResultBean>> {
        return authServiceInner.stbRegister(StbRegisterRequestBody(authCode, userType))
    }

    override fun login(
        productCode: String,
        subProductCode: String,
        country: String?,
        city: String?
    ): Flowable<RESULT<LoginResultBean>> {
        // Only productCode goes into the body, while subProductCode, country and city travel as
        // query parameters. doOnNext runs on each emitted RESULT before the subscriber sees it, so
        // ServerTimeHolder changes only after a subscription and a successful emission. An error
        // emits nothing and leaves the stored time unchanged.
        return authServiceInner.login(LoginRequestBody(productCode), subProductCode, country, city)
            .doOnNext {
                ServerTimeHolder.setServerTime(it.longTime)
            }
    }

    override fun stbTestLogin(productCode: String): Flowable<RESULT<LoginResultBean>> {
        // This takes the same time capture as login, but the test endpoint takes no sub-product or
        // location.
        return authServiceInner.stbTestLogin(LoginRequestBody(productCode))
            .doOnNext {
                ServerTimeHolder.setServerTime(it.longTime)
            }
    }

    override fun stbLogin(
        productCode: String,
        subProductCode: String,
        country: String?,
        city: String?
    ): Flowable<RESULT<LoginResultBean>> {
        return authServiceInner.stbLogin(LoginRequestBody(productCode), subProductCode, country, city)
            .doOnNext {
                ServerTimeHolder.setServerTime(it.longTime)
            }
    }

    override fun online(): Flowable<RESULT<Any>> {
        // online sends a body that carries only device identifiers, which EmptyRequestBody builds
        // lazily.
        return authServiceInner.online(EmptyRequestBody())
    }

    override fun register(authCode: String): Flowable<RESULT<RegResultBean>> {
        return authServiceInner.register(RegisterRequestBody(authCode))
    }

    override fun rebind(passwordOrAuthCode: String): Flowable<RESULT<StbRegResultBean>> {
        return authServiceInner.rebind(RebindRequestBody(passwordOrAuthCode))
    }

}
