/*
 * Models a live-TV channel and builds it from a service ChannelBean. apply takes the vlive path
 * when the bean's flag is "0" and the live path otherwise, filling in urls, EPG and playback data.
 * Identity comes from a category raw name plus the channel name: listId drives equals and
 * hashCode, id prefers a customId, and xyzId always uses rawChannelCategory. hasEPG and
 * canPlayback store a flag, but their getters also check type, source or urls. setTimeshift wraps
 * a channel in a TimeshiftChannel or unwraps it.
 */
package com.callara.vlive.bean

import android.text.TextUtils
import com.callara.vlive.presenter.PlayManager
import com.xyz.base.service.live.bean.ChannelBean
import com.xyz.base.utils.kt.normalizeText
import java.io.Serializable
import java.net.URI

open class XyzChannel : Serializable, Cloneable {
    var name: String? = null
    var logo: String? = null

    // The list instance is kept; assigning replaces its contents.
    var urls: MutableList<XyzUrl> = mutableListOf()
        set(value) {
            field.clear()
            field.addAll(value)
        }

    internal var playConfigStr: String? = null
    var similarity = 0.0

    var channelNo = 0
    /**
     * The getter falls back to rawChannelCategory when nothing is set. The setter copies every
     * value except one with ALL's typeCode into rawChannelCategory. So after setting a news
     * category and then ALL, this reads ALL while the raw value stays news.
     */
    open var channelCategory: ChannelCategory? = null
        get() = field ?: rawChannelCategory
        set(value) {
            if (value?.typeCode != ChannelCategory.ALL.typeCode) {
                rawChannelCategory = value
            }
            field = value
        }

    internal var rawChannelCategory: ChannelCategory? = null

    var recordUrl: String? = null

    var epgUrl: String? = null

    var logicalChannelNum = -1

    internal var customId: Int? = null

    var isSelected = false

    var channelPassword = ""

    var tvNo = ""

    @EpgSource
    var epgSource = ES_UNKNOWN

    @Retention(AnnotationRetention.SOURCE)
    annotation class EpgSource

    @ChannelType
    open var type = TYPE_UNKNOWN_CHANNEL

    @Retention(AnnotationRetention.SOURCE)
    annotation class ChannelType

    /**
     * Channels with the same category raw name and name are equal even if their urls differ. Every
     * channel whose listId is -1 equals every other such channel.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is XyzChannel) {
            other.listId == this.listId
        } else false
    }

    // Equal channels share a listId, so the hash follows it alone.
    override fun hashCode(): Int = listId

    /**
     * Returns a new list of the url strings, in the same order as urls.
     */
    fun getUrl(): List<String> {
        return urls.map { it.url }.toMutableList()
    }

    // Falls back to the initial value if the key cannot be built.
    val xyzId: Int = -1
        get() = try {
            val key = (rawChannelCategory?.rawName ?: "") +
                    if (name == null) "" else name!!
            key.hashCode()
        } catch (e: Throwable) {
            field
        }

    override fun toString(): String {
        return "XyzChannel(name=$name, logo=$logo, urls=$urls, playConfigStr=$playConfigStr, similarity=$similarity, channelNo=$channelNo, rawChannelCategory=$rawChannelCategory, recordUrl=$recordUrl, epgUrl=$epgUrl, logicalChannelNum=$logicalChannelNum, customId=$customId, isSelected=$isSelected, channelPassword='$channelPassword', tvNo='$tvNo', epgSource=$epgSource, type=$type, rawId=$rawId)"
    }

    val isPlaying: Boolean
        get() = PlayManager.isCurrentChannel(this)
    /**
     * The stored flag must be true. Then the value is true for vlive channels, for ES_SVC, or for
     * ES_BRA1 with a non-empty epgUrl. For example, an EZ channel from BRA1 with no epgUrl reads
     * false.
     */
    var hasEPG = false
        get() {
            if (!field) {
                return false
            }
            return type == TYPE_VLIVE_CHANNEL
                    || epgSource == ES_SVC
                    || epgSource == ES_BRA1 && !TextUtils.isEmpty(epgUrl)
        }
    /**
     * A true flag still needs either a vlive type or a non-empty recordUrl.
     */
    var canPlayback = false
        get() {
            return field && (type == TYPE_VLIVE_CHANNEL
                    || !TextUtils.isEmpty(recordUrl))
        }

    /**
     * The !! operators throw when the category or the name is null; that exception is caught and
     * gives -1.
     */
    open val listId: Int
        get() = try {
            (channelCategory!!.rawName + name!!).hashCode()
        } catch (e: Exception) {
            -1
        }

    /**
     * Reads the bean id once applyForVLive has set it; otherwise it follows listId.
     */
    open var id: Int
        get() = customId ?: listId
        set(id) {
            customId = id
        }

    var namepy: String = ""
    var nameJian: String = ""
    var rawId = -1

    /**
     * Uses the channel's own config string when it is not blank, then the raw category's config,
     * then a default.
     */
    open val playConfig: PlayConfig
        get() = if (playConfigStr.isNullOrBlank()) {
            rawChannelCategory?.playConfig ?: PlayConfig()
        } else PlayConfig(playConfigStr)


    /**
     * Object.clone copies fields by reference, so the clone shares the same urls list instance.
     */
    override public fun clone(): Any {
        return super.clone()
    }

    open val isPlayable: Boolean
        get() = true

    /**
     * The order of the ALL category: by channel number.
     */
    val resourceOrder: Int
        get() = channelNo

    companion object {
        const val TYPE_UNKNOWN_CHANNEL = -1
        const val TYPE_EZ_CHANNEL = 0
        const val TYPE_VLIVE_CHANNEL = 1
        const val TYPE_VLIVE_PROGRAM = 2
        const val TYPE_EZ_PROGRAM = 3
        const val TYPE_TIMESHIFT = 4

        const val ES_UNKNOWN = 0
        const val ES_SVC = 1
        const val ES_VLIVE = 2
        const val ES_BRA1 = 3

        /**
         * Any exception thrown while building, including one from URI.create, makes this return
         * the shared INVALID instance.
         */
        private fun applyForLive(liveInfo: ChannelBean): XyzChannel {
            runCatching {
                val result = XyzChannel()
                result.rawId = liveInfo.id
                result.logo = liveInfo.tvLogo
                result.name = liveInfo.tvName
                // Live urls come joined by "&&&&&"; an explicit playlist replaces them.
                val split = (liveInfo.liveUrl ?: "").split(Regex("&&&&&"))
                // Only leading empty pieces are dropped: "&&&&&a&&&&&b" gives ["a","b"], and an
                // empty liveUrl gives no urls.
                val urls = split.dropWhile { it.isEmpty() }
                val strUrls = urls.mapIndexed { index, s ->
                    val playlistBean = ChannelBean.PlaylistBean()
                    playlistBean.type = if (s.contains("tvbus")) "1" else "2"
                    playlistBean.url = s
                    // Later entries get smaller values, so the ascending sort reverses the split
                    // order: for ["a","b"], b (MAX_VALUE-1) comes before a (MAX_VALUE).
                    playlistBean.sort = Integer.MAX_VALUE - index
                    playlistBean
                }.toMutableList()
                val other = liveInfo.playlist ?: mutableListOf()
                if (other.isNotEmpty()) {
                    strUrls.clear()
                    strUrls.addAll(other)
                }

                if (strUrls.size > 1) {
                    strUrls.sortBy {
                        it.sort
                    }
                }
                // Keeps the first entry for each url after sorting.
                val urlList = strUrls.distinctBy {
                    it.url
                }.map {
                    XyzUrl.apply(it)
                }

                urlList.filter {
                    it.type == 1
                            && !TextUtils.isEmpty(liveInfo.targetDomain)
                }.forEach {
                    val uri = URI.create(it.url)
                    it.url = liveInfo.targetDomain + uri.path
                }
                result.urls = urlList.toMutableList()
                result.type = TYPE_EZ_CHANNEL
                result.epgUrl = liveInfo.epgAddress
                result.channelPassword = liveInfo.livePass ?: ""
                result.tvNo = liveInfo.tvNo ?: ""
                result.canPlayback = liveInfo.hasRecord == "1"
                result.hasEPG = listOf("1", "2").contains(liveInfo.hasEpg)
                // "1" maps to ES_SVC and "2" to ES_BRA1, the same two values that turn hasEPG on.
                result.epgSource = when (liveInfo.hasEpg) {
                    "1" -> ES_SVC
                    "2" -> ES_BRA1
                    else -> ES_UNKNOWN
                }
                result.recordUrl = liveInfo.recordUrl
                // A missing or non-numeric number becomes -1.
                result.logicalChannelNum = liveInfo.tvLogicalNo?.toIntOrNull() ?: -1
                result.playConfigStr = liveInfo.extend
                return result
            }
            return INVALID
        }

        /**
         * This path has no exception guard. Setting id stores a customId, so this channel's id is
         * the bean id rather than listId.
         */
        private fun applyForVLive(vLiveInfo: ChannelBean): XyzChannel {
            val result = XyzChannel()
            result.hasEPG = true
            result.canPlayback = vLiveInfo.hasRecord == "1"
            result.type = TYPE_VLIVE_CHANNEL
            result.name = vLiveInfo.tvName.normalizeText()
            result.epgSource = ES_VLIVE
            result.id = vLiveInfo.id
            result.rawId = vLiveInfo.id
            result.tvNo = vLiveInfo.tvNo ?: ""
            result.logo = vLiveInfo.tvLogo
            result.logicalChannelNum = vLiveInfo.tvLogicalNo?.toIntOrNull() ?: -1
            return result
        }

        fun apply(bean: ChannelBean): XyzChannel {
            // Any flag other than "0", including null, takes the live path.
            return if (bean.flag == "0") applyForVLive(bean) else applyForLive(
                bean
            )
        }

        /**
         * One shared instance, returned for every failed live build.
         */
        val INVALID = XyzChannel()

        /**
         * Wraps only when isTime is true and the channel is not already wrapped, and unwraps only
         * when isTime is false and it is wrapped. In every other case the input comes back
         * unchanged and offset is ignored.
         */
        fun setTimeshift(channel: XyzChannel, isTime: Boolean, offset: Long = 0): XyzChannel {
            var channel_ = channel
            if (isTime && channel_ !is TimeshiftChannel) {
                channel_ =
                    TimeshiftChannel(channel_, offset)
            } else if (!isTime && channel_ is TimeshiftChannel) {
                channel_ = channel_.channel
            }
            return channel_
        }
    }
}
