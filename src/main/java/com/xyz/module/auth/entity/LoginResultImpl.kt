/*
 * Adapts a LoginResultBean to LoginResult. It maps token and token1 to the two tokens and works
 * out the permanent flag, expiry and product list from bean fields each time they are read.
 */
package com.xyz.module.auth.entity

import com.xyz.base.service.auth.bean.LoginResultBean

class LoginResultImpl(
    private val loginResultBean: LoginResultBean
) : LoginResult {
    override val cmsToken: String
        get() = loginResultBean.token
    override val ezToken: String
        get() = loginResultBean.token1
    override val userId: Int
        get() = loginResultBean.userId
    override val isPermanent: Boolean
        get() = loginResultBean.userRank == "1"
    override val expireTime: Long
        get() = loginResultBean.expireTime * 1000L
    override val expireTimeSec: Long
        get() = (loginResultBean.maxAge?.toLongOrNull() ?: -1L)
    override val productInfoList: List<LoginResult.ProductInfo>
        get() =
            if (loginResultBean.validDays != null)
                /**
                 * Each validity entry becomes one ProductInfo; a null list gives an empty list.
                 */
                loginResultBean.validDays.map { ProductInfoImpl(it) }
            else
                emptyList()

    private class ProductInfoImpl(
        val validDaysBean: LoginResultBean.ValidDaysBean
    ) : LoginResult.ProductInfo {
        override val id: String
            get() = validDaysBean.productCode
        override val vailDays: Int
            get() = validDaysBean.validDays
    }
}
