/*
 * Declares the serializable login result shared by both login sources, with per-product validity
 * entries. The companion factories wrap either a LoginResultBean or an aaaservice LoginResult in
 * the matching adapter.
 */
package com.xyz.module.auth.entity

import com.xyz.base.service.auth.bean.LoginResultBean

import java.io.Serializable

/**
 * 登录结果
 */
interface LoginResult : Serializable {
    val cmsToken: String
    val ezToken: String
    val userId: Int
    val isPermanent: Boolean
    val expireTime: Long
    /**
     * Both adapters use -1 when no value is known.
     */
    val expireTimeSec: Long
    val productInfoList: List<ProductInfo>

    /**
     * 产品信息
     */
    interface ProductInfo : Serializable {
        val id: String
        val vailDays: Int
    }

    companion object {
        fun fromLoginResultBean(loginResultBean: LoginResultBean): LoginResult {
            return LoginResultImpl(loginResultBean)
        }

        fun fromAaaLoginResult(loginResult : com.xyz.aaaservice.bean.LoginResult): LoginResult {
            return AAALoginResultImpl(loginResult)
        }
    }
}
