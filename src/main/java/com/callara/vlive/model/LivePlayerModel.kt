/*
 * Serves as the live player's data layer: it keeps channel categories and per-category channel
 * lists in a disk cache, stores settings, liked channels and the last channel in
 * SharedPreferences, and fetches fresh data from the live service. Categories come from a category
 * provider and are written to the cache as they arrive. Channels are fetched from the network and
 * stored through setCategoryChannels. isCategoryExpanded then compares the stored version and the
 * cache entry with the server version. The in-memory liked string and the previous/current channel
 * fields are state shared by the methods that read and write them.
 */
package com.callara.vlive.model

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import com.callara.vlive.TvLiveModule
import com.callara.vlive.VliveModule
import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.bean.TimeshiftChannel
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.bean.settings.BaseSetting
import com.callara.vlive.bean.settings.SettingsHelper
import com.callara.vlive.contract.ILivePlayer
import com.xyz.base.app.mvp.BaseModel
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.service.ServiceProvider
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.L
import com.xyz.base.utils.PackageUtils
import com.xyz.base.utils.diskcache.EzCache
import com.xyz.module.auth.entity.LoginResult

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableOnSubscribe

class LivePlayerModel(
    context: Context,
    private val mLoginResult: LoginResult
) : BaseModel(context), ILivePlayer.IModel {

    private var previousChannel: XyzChannel? = null
    private var currentChannel: XyzChannel? = null

    /**
     * Each preferences file is opened on first use only. The svc and config names carry the
     * package tag, so each package gets its own file.
     */
    private val svcPrefsProvider: Lazy<SharedPreferences> = lazy {
        context.getSharedPreferences("svc-${PackageUtils.getPackageTag(context, context.packageName)}", Context.MODE_PRIVATE)
    }
    private val configPrefsProvider: Lazy<SharedPreferences> = lazy {
        context.getSharedPreferences("config-${PackageUtils.getPackageTag(context, context.packageName)}", Context.MODE_PRIVATE)
    }
    private val likePrefsProvider: Lazy<SharedPreferences> = lazy {
        context.getSharedPreferences("like", Context.MODE_PRIVATE)
    }

    // Comma-separated raw ids of liked channels; "none" until first read from the preferences
    private var likedChannels: String = "none"

    /**
     * The provider is chosen once, on first use, from the value of VliveModule.loginResult at that
     * moment. A later change to that value does not switch the implementation.
     */
    private val categoryProviderLazy: Lazy<ILivePlayer.GetChannelCategory> = lazy {
        when (VliveModule.loginResult) {
            2, 3 -> GetChannelCategoryImplB(context, mLoginResult)
            else -> GetChannelCategoryImplA(mLoginResult)
        }
    }

    private fun getSvcPrefs(): SharedPreferences {
        return svcPrefsProvider.value
    }

    private fun getConfigPrefs(): SharedPreferences {
        return configPrefsProvider.value
    }

    private fun getLikePrefs(): SharedPreferences {
        return likePrefsProvider.value
    }

    private fun getCategoryProvider(): ILivePlayer.GetChannelCategory = categoryProviderLazy.value

    private fun getChannelCache(): EzCache {
        return EzCache.open("channel_list")
    }

    override fun reset() {
        getChannelCache().clear()
    }

    /**
     * Reads the cache when subscribed and emits once. When no categories are stored it emits an
     * empty list, not an error.
     */
    override fun fetchCategories(): Flowable<List<ChannelCategory>> =
        Flowable.create(FlowableOnSubscribe<List<ChannelCategory>> { emitter ->
            emitter.onNext(
                getChannelCache().getOrDefault<ChannelCategory>(
                    "channel_categories",
                    emptyList()
                )
            )
            emitter.onComplete()
        }, BackpressureStrategy.BUFFER)

    /**
     * Reads back the listId that setCurrentChannel stores. It falls back to 0 when nothing is
     * saved or the read throws.
     */
    override fun getSelectedIndex(): Int {
        return try {
            getSvcPrefs().getInt("last_channel_id", 0)
        } catch (e: Throwable) {
            0
        }
    }

    override fun setCategories(categoriesFromNet: List<ChannelCategory>) {
        getChannelCache().put<ChannelCategory>(
            "channel_categories",
            categoriesFromNet
        )
    }

    override fun onRelease() {
        L.log(">>>>>>>>>>>>>>>> release")
        getChannelCache().close()
    }

    /**
     * Matches the channel's rawId as text against each comma-separated entry. With rawId 42 and a
     * stored "7,42", the match succeeds.
     */
    override fun isFavorite(channel: XyzChannel): Boolean {
        val likedChannels = getLikedChannels()
        val likedList = likedChannels.split(",")
        return likedList.contains(channel.rawId.toString())
    }

    /**
     * Config entries that SettingsHelper.parse cannot turn into a setting (null) are dropped
     * before merging with the defaults. This covers entries written by setCategoryChannels.
     */
    override fun getSettings(): List<BaseSetting> {
        val list = arrayListOf<BaseSetting>()
        getConfigPrefs().all.forEach {
            val key = it.key
            SettingsHelper.parse(key, it.value)?.let { list.add(it) }
        }
        return SettingsHelper.mergedWithDefaultSetting(list)
    }

    /**
     * Acts as a toggle: a channel not yet liked is appended to the list and saved, and the method
     * returns true. A channel already liked is left unchanged and the method returns false.
     */
    override fun isBlocked(channel: XyzChannel): Boolean {
        var blocked = false
        val likedChannels = getLikedChannels()
        if (!isFavorite(channel)) {
            val likedList = likedChannels.split(",").toMutableList()
            likedList.add(channel.rawId.toString())
            saveLikedChannels(likedList.joinToString(","))
            blocked = true
        }
        return blocked
    }

    /**
     * The reverse of isBlocked: a liked channel is removed from the list and saved, and the method
     * returns true. Otherwise it returns false and nothing is written.
     */
    override fun isPlayable(channel: XyzChannel): Boolean {
        var playable = false
        val likedChannels = getLikedChannels()
        if (isFavorite(channel)) {
            val likedList = likedChannels.split(",").toMutableList()
            likedList.remove(channel.rawId.toString())
            saveLikedChannels(likedList.joinToString(","))
            playable = true
        }
        return playable
    }

    override fun observeCategories(): Flowable<List<ChannelCategory>> {
        return this.getCategoryProvider()
            .fetchChannelCategories()
            .doOnNext {
                getChannelCache().put<ChannelCategory>(
                    "channel_categories",
                    it
                )
            }
            .onErrorReturnItem(emptyList())
    }

    override fun selectCategory(channelCategory: ChannelCategory) {
        // Dropping the cached list makes the next isCategoryExpanded call for this category return
        // true.
        getChannelCache().remove(hashTypeCode(channelCategory))
    }

    // True when the server version differs from the stored one or nothing is cached
    override fun isCategoryExpanded(channelCategory: ChannelCategory): Boolean {
        var needToUpdate = false
        val saveKey = getVersionSaveKey(channelCategory)
        val oldCacheKey = hashTypeCode(channelCategory)
        val versionCode = getConfigPrefs().getString(saveKey, "") ?: ""
        getChannelCache().contains(oldCacheKey).let {
            // A null server version never equals the stored string, which is never null. Such a
            // category is always reported as needing an update. Example: stored "" (never saved)
            // vs server "v2" gives true.
            if (channelCategory.versionCode != versionCode || !it) {
                needToUpdate = true
            }
            L.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
            L.log("频道版本比对")
            L.logf("分类：%s", "${channelCategory.name}")
            L.logf("网络：%s", channelCategory.versionCode.orEmpty())
            L.logf("本地：%s", versionCode)
            L.logf("缓存：%b", it)
            L.logf("更新：%b", needToUpdate)
            L.log("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<")
        }
        return needToUpdate
    }

    // Programs and timeshift entries are remembered as their owning channel
    override fun setCurrentChannel(channel: XyzChannel?) {
        val target = channel.let {
            // The casts depend on the type code matching the runtime class. A program with type 2
            // or 3 that is not an XyzProgram would throw ClassCastException.
            when (channel?.type) {
                3, 2 -> {
                    (channel as XyzProgram).owner
                }
                4 -> {
                    (channel as TimeshiftChannel).channel
                }
                else -> {
                    channel
                }
            }
        }

        getSvcPrefs().edit()
            .run {
                // A null channel stores 0, the same value getSelectedIndex returns when nothing is
                // saved.
                val id = target?.listId ?: 0
                putInt("last_channel_id", id).apply()
            }
        // The previous channel always holds the value current held before this call.
        previousChannel = currentChannel
        currentChannel = target
    }

    override fun getCurrentChannel(): XyzChannel? {
        return previousChannel
    }

    override fun applySetting(baseSetting: BaseSetting) {
        getConfigPrefs().edit()
            .putString(baseSetting.getStoreKey(), baseSetting.getStringifiedConfig())
            .apply()
    }

    @SuppressLint("CheckResult")
    override fun setCategoryChannels(
        channelCategory: ChannelCategory,
        xyzChannels: List<XyzChannel>
    ) {
        // Empty lists are never cached. This keeps an earlier non-empty list and its version in
        // place.
        if (xyzChannels.isNullOrEmpty()) {
            L.warn("分类[$${channelCategory.name}]对应的频道列表为空，不存储")
            return
        }
        val oldCacheKey = hashTypeCode(channelCategory)
        val saveKey = getVersionSaveKey(channelCategory)
        L.log(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
        L.log("存储频道至本地")
        L.logf("分类：%s", "${channelCategory.name}")
        L.logf("版本：%s >> %s", saveKey, channelCategory.versionCode.orEmpty())
        L.logf("频道：%s", xyzChannels.joinToString { it.channelNo.toString() })
        L.log("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<")
        // The channel list is cached first, and the version is saved only after the write
        // succeeds. If the write fails, the stored version stays old and isCategoryExpanded keeps
        // requesting an update.
        Flowable.create<Boolean>(
            { emitter ->
                emitter.onNext(
                    getChannelCache().put(
                        oldCacheKey,
                        xyzChannels
                    )
                )
            },
            BackpressureStrategy.ERROR
        )
            .onErrorReturnItem(false)
            .compose(RxHelper.defaultSchedulers())
            .subscribe {
                try {
                    if (it) {
                        getConfigPrefs().edit()
                            .putString(
                                saveKey,
                                channelCategory.versionCode
                            )
                            .apply()
                        L.log("存储频道数据成功")
                    } else {
                        // A failed write clears the whole channel cache, not just this category.
                        // Every category then reports a missing cache entry.
                        getChannelCache().clear()
                        L.log("存储频道数据失败")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
    }

    /**
     * A missing cache entry is thrown inside create, so it reaches subscribers as an error instead
     * of an empty list. Each returned channel gets the requested category attached.
     */
    override fun fetchChannels(channelCategory: ChannelCategory): Flowable<List<XyzChannel>> =
        Flowable.create<List<XyzChannel>>(
            { e ->
                val value =
                    getChannelCache().get(hashTypeCode(channelCategory)) as List<XyzChannel>?
                value ?: let { throw Error("缓存为空") }
                e.onNext(value)
                e.onComplete()
            },
            BackpressureStrategy.BUFFER
        ).map { xyzChannels ->
            xyzChannels.apply { forEach { it.channelCategory = channelCategory } }
        }

    /**
     * Network or mapping failures become an empty mutable list, so subscribers never receive an
     * error.
     */
    override fun observeChannels(channelCategory: ChannelCategory): Flowable<List<XyzChannel>> =
        getEzLiveChannel(channelCategory)
            .map<List<XyzChannel>>(List<XyzChannel>::toMutableList)
            .onErrorReturnItem(mutableListOf())

    /**
     * Requests page 1 with a page size of 999, signed with the MD5 of typeCode plus versionCode. A
     * null typeCode or null result throws from the !! operators. Entries that XyzChannel.apply
     * maps to INVALID are filtered out.
     */
    private fun getEzLiveChannel(channelCategory: ChannelCategory): Flowable<List<XyzChannel>> =
        ServiceProvider.getLiveService()
            .getChannels(
                mLoginResult.cmsToken,
                mLoginResult.userId,
                channelCategory.typeCode!!,
                TvLiveModule.getProjectId(),
                1,
                999,
                EncodeUtil.md5Encode32(channelCategory.typeCode + channelCategory.versionCode)
            ).map {
                it.result!!.pageContent
                    .map { bean -> XyzChannel.apply(bean) }
                    .map { channel -> channel.apply { this.channelCategory = channelCategory } }
                    .filter { channel -> channel != XyzChannel.INVALID }
            }

    /**
     * The string is loaded from preferences once, then served from memory. saveLikedChannels
     * updates memory and disk together so the two stay in step.
     */
    private fun getLikedChannels(): String {
        if (likedChannels != "none") {
            return likedChannels
        }
        likedChannels = getLikePrefs().getString("liked_channels", "")!!
        return likedChannels
    }

    private fun saveLikedChannels(likedChannels: String) {
        getLikePrefs().edit().putString("liked_channels", likedChannels).apply()
        this.likedChannels = likedChannels
    }

    /**
     * A null typeCode hashes the same as an empty one, so such categories share one cache key.
     */
    private fun hashTypeCode(category: ChannelCategory): String =
        EncodeUtil.md5Encode32(category.typeCode.orEmpty())

    /**
     * The string template turns a null typeCode into the literal text "null" in the key.
     */
    private fun getVersionSaveKey(category: ChannelCategory) = "vlive-${category.typeCode}"
}
