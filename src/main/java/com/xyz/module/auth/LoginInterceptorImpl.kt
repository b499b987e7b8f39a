/*
 * Router interceptor that lets a navigation through when the user is logged in or the postcard's
 * extra is -1; otherwise it interrupts the route and opens the login page instead.
 */
package com.xyz.module.auth

import android.content.Context
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.annotation.Interceptor
import com.alibaba.android.arouter.facade.callback.InterceptorCallback
import com.alibaba.android.arouter.facade.template.IInterceptor
import com.xyz.base.utils.L
import com.xyz.module.auth.contract.ILogin

@Interceptor(priority = 1, name = "login")
class LoginInterceptorImpl : IInterceptor {
    override fun init(context: Context) =
        L.log("路由登录拦截器初始化成功")

    override fun process(postcard: Postcard, callback: InterceptorCallback) {
        // An extra of exactly -1 skips the login check; any other extra, including the default,
        // requires AuthModule.isLoggedIn().
        if (postcard.extra != (-1) && !AuthModule.isLoggedIn()) {
            callback.onInterrupt(null)
            // 跳转登录页面
            ILogin.IView.navigateToLogin()
            return
        }
        callback.onContinue(postcard)
    }
}
