/*
 * Logs in either with a test account read from resources or with the configured products. A
 * five-part test account is saved as an account built from parts one to four, then stbTestLogin
 * runs with part four. Otherwise login sends the first product id and the rest joined into one
 * string. A response without a result yields an empty stream, not an error.
 */
package com.xyz.module.auth.model

import android.content.Context
import com.xyz.base.service.ServiceProvider
import com.xyz.module.auth.AuthModule
import com.xyz.module.auth.R
import com.xyz.module.auth.entity.LoginResult
import com.xyz.module.auth.entity.StbAccount
import io.reactivex.Flowable

class StbAuthModel(pContext: Context) : AuthModel(pContext) {
    override fun login(): Flowable<LoginResult> {
        val resources = context.resources
        // A missing resource gives "", which splits into one part and so takes the normal login
        // path.
        val ret = try {
            resources.getString(R.string.test_account)
        } catch (e: Throwable) {
            ""
        }
        // A configured test account has five "|"-separated parts, the first one selecting the service
        val args = ret.split("|")
        val flowable = if (args.size == 5) {
            STB.saveAccount(StbAccount.create(args[1], args[2], args[3], args[4]))
            ServiceProvider.getAuthService(args[0]).stbTestLogin(args[4])
        } else {
            ServiceProvider.getAuthService()
                .login(AuthModule.firstProductId, AuthModule.getProductsExceptFirst().joinToString())
        }
        return flowable
            .flatMap {
                val result = it.result
                if (result != null) {
                    Flowable.just(LoginResult.fromLoginResultBean(result))
                } else {
                    Flowable.empty<LoginResult>()
                }
            }
    }

}
