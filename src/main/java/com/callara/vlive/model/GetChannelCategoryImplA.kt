/*
 * Builds the channel-category stream from the login result. It takes the ids of subscribed
 * products that are still valid and are not vlive products, passes them to the live service, and
 * turns each result item into a ChannelCategory.
 */
package com.callara.vlive.model

import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.contract.ILivePlayer
import com.xyz.base.service.ServiceProvider
import com.xyz.module.auth.entity.LoginResult
import io.reactivex.Flowable

/**
 * 直播频道分类（按已订阅且仍有效的非 vlive 产品获取）
 */
class GetChannelCategoryImplA(private val loginResult: LoginResult) : ILivePlayer.GetChannelCategory {
    /**
     * 功能说明：获取频道分类
     */
    override fun fetchChannelCategories(): Flowable<List<ChannelCategory>> {
        // Any id containing "vlive" anywhere (case-sensitive) is dropped, as is any product with
        // vailDays of zero or less. If nothing remains, getCategories is called with no product
        // ids.
        val productList = loginResult.productInfoList
            .filter { !it.id.contains("vlive") && it.vailDays > 0 }.map { it.id }
        return ServiceProvider.getLiveService().getCategories(loginResult.cmsToken, loginResult.userId, *productList.toTypedArray())
            .map {
                it.result.map { ChannelCategory.apply(it)}.toList()
            }
    }
}
