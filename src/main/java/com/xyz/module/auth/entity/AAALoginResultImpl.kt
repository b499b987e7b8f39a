/*
 * Adapts a login result from the aaaservice API to the LoginResult interface, reading each value
 * from the wrapped bean on every access. Product entries are wrapped in a private ProductInfo
 * adapter each time the list is read.
 */
package com.xyz.module.auth.entity

/**
 * AAA api 登录返回的结果
 */
class AAALoginResultImpl(
    private val loginResult: com.xyz.aaaservice.bean.LoginResult
) : LoginResult {
    override val cmsToken: String
        get() = loginResult.cmsToken
    override val ezToken: String
        get() = loginResult.ezToken
    override val userId: Int
        get() = loginResult.uid
    override val isPermanent: Boolean
        get() = false
    override val expireTime: Long
        get() = loginResult.expireTime * 1000L
    override val expireTimeSec: Long
        get() = -1L
    override val productInfoList: List<LoginResult.ProductInfo>
        get() = loginResult.productArray?.map { ProductInfoImpl(it) } ?: emptyList()


    private class ProductInfoImpl(
        val productInfo: com.xyz.aaaservice.bean.ProductInfo
    ) : LoginResult.ProductInfo {
        override val id: String
            get() = productInfo.code
        override val vailDays: Int
            get() = productInfo.validDays
    }
}
