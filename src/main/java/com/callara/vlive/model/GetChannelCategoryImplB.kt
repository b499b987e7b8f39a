/*
 * Fetches channel categories for the module's project id, using the login's CMS token and user id,
 * and maps each result item to a ChannelCategory.
 */
package com.callara.vlive.model

import android.content.Context
import com.callara.vlive.TvLiveModule
import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.contract.ILivePlayer
import com.xyz.base.service.ServiceProvider
import com.xyz.module.auth.entity.LoginResult
import io.reactivex.Flowable

/**
 * 按项目 ID 获取直播频道分类
 */
class GetChannelCategoryImplB(context: Context,private val loginResult: LoginResult) : ILivePlayer.GetChannelCategory {
    /**
     * 功能说明：获取频道分类
     */
    override fun fetchChannelCategories(): Flowable<List<ChannelCategory>> {
        // Uses the same getCategories call as GetChannelCategoryImplA, but with
        // TvLiveModule.getProjectId() as the only id. The product list in the login result is
        // never consulted.
        return ServiceProvider.getLiveService().getCategories(loginResult.cmsToken, loginResult.userId,
            TvLiveModule.getProjectId()
        ).map {
            it.result.map { ChannelCategory.apply(it) }
        }
    }
}
