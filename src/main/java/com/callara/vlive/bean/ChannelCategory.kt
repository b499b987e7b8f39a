/*
 * A channel category model. It is built from a CategoryBean through the companion's apply, or
 * taken from the two preset categories ALL and LIKE. It owns its channel list, keeps the raw
 * possibly multi-locale name and resolves it through getLocalizedName when read, and lazily parses
 * its play configuration from the bean's extend string. Equality compares id and name, and the
 * hash uses only the id.
 */
package com.callara.vlive.bean

import com.callara.vlive.presenter.PlayManager
import com.xyz.base.service.live.bean.CategoryBean
import com.xyz.base.utils.kt.getLocalizedName
import java.io.Serializable
import java.util.HashMap
import java.util.LinkedList
import java.util.Locale

open class ChannelCategory : Cloneable, Serializable {

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    override fun equals(other: Any?): Boolean {
        other!!
        // The class check accepts subclasses, so a subclass instance with the same id and name is
        // equal.
        if (ChannelCategory::class.java.isAssignableFrom(other::class.java)) {
            val category = other as ChannelCategory
            if (category.id == this.id && category.name == this.name) {
                return true
            }
        }
        return false
    }

    /**
     * The getter exposes the live internal list; the setter copies the elements, so later changes
     * to the caller's list do not show up here.
     */
    var xyzChannelList: MutableList<XyzChannel>
        get() = channelList
        set(xyzChannelList) {
            channelList.clear()
            channelList.addAll(xyzChannelList)
        }

    private val channelList = LinkedList<XyzChannel>()

    private val mLocaleNames by lazy { HashMap<Locale, String>() }

    var rawName: String? = null
        private set

    /**
     * Reading returns the localized form of rawName, while writing stores the raw text as given.
     */
    var name: String get() = getLocalizedName(rawName)
        set(name) {
            rawName = name
        }

    var id = 0

    private var playConfigStr : String? = null
    open var typeCode : String? = null
    var versionCode: String? = null


    override fun hashCode(): Int {
        return id
    }

    val isSelected get() = PlayManager.isCurrentCategory(this)

    override fun toString(): String {
        return "ChannelCategory(" +
                "xyzChannelListSize=${xyzChannelList.size}, " +
                "mLocaleNames=${mLocaleNames}, " +
                "rawName=${rawName}, " +
                "id=${id}, " +
                "typeCode=${typeCode}, " +
                "versionCode=${versionCode}," +
                "playConfig=${playConfig}" +
                ")"
    }

    /**
     * Parsed once on first access; reading it before playConfigStr is set, including through
     * toString, fixes the config built from null.
     */
    open val playConfig:PlayConfig by lazy { PlayConfig(playConfigStr) }

    companion object{


        /**
         * Preset categories take ids at the top of the Int range, Int.MAX_VALUE and one less, and
         * hold names with one entry per locale.
         */
        val ALL = ChannelCategory().apply {
            id = Integer.MAX_VALUE
            rawName =
                "[{'locale': 'zh', 'str': '全部'}, {'locale': 'en', 'str': 'All'},{'locale': 'pt', 'str': 'Todos'},{'locale': 'es', 'str': 'Todo'},{'locale': 'kr', 'str': '모든'}, {'locale': 'jp', 'str': 'すべて'}]"
            typeCode = "all"
            xyzChannelList = ArrayList()
        }

        val LIKE = ChannelCategory().apply {
            id = Integer.MAX_VALUE - 1
            rawName =
                "[{'locale': 'zh', 'str': '收藏'}, {'locale': 'en', 'str': 'Favorites'},{'locale': 'pt', 'str': 'Favoritos'},{'locale': 'es', 'str': 'Favoritos'},{'locale': 'kr', 'str': '즐겨 찾기'}, {'locale': 'jp', 'str': 'お気に入り'}]"
            typeCode = "like"
            xyzChannelList = ArrayList()
        }


        fun apply(resultBean: CategoryBean): ChannelCategory {
            return ChannelCategory().apply {
                // A null type name is stored as an empty string.
                name = resultBean.typeName ?: ""
                id = resultBean.id
                versionCode = resultBean.version
                typeCode = resultBean.typeCode
                playConfigStr = resultBean.extend
            }
        }
    }
}
