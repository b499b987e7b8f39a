/*
 * Holds a playback address with a type code and converts the two source URL beans into that form.
 * Equality and hashing use both type and url, so instances with the same pair behave as one key in
 * sets and maps.
 */
package com.callara.vlive.bean

import com.callara.vlive.bean.epg.ProgramUrl
import com.xyz.base.service.live.bean.ChannelBean

import java.io.Serializable

class XyzUrl(val type: Int, var url: String) : Serializable, Cloneable {

    companion object {
        const val TYPE_EZ_PLAYBACK = 3
        const val TYPE_SVC_VOD = 0
        const val TYPE_EZ_LIVE = 1
        const val TYPE_TVBUS_LIVE = 2
        const val TYPE_YOUTUBE = -1

        /**
         * A bean type of "1" selects the TVBUS live type, and any other value, null included,
         * selects the EZ live type. A null url becomes an empty string.
         */
        fun apply(bean: ChannelBean.PlaylistBean): XyzUrl {
            val url = when (bean.type) {
                "1" -> TYPE_TVBUS_LIVE
                else -> TYPE_EZ_LIVE
            }
            return XyzUrl(url, bean.url ?: "")
        }

        /**
         * Program URL types 0, 1 and 2 map to playback, VOD and YouTube, and unknown types fall
         * back to VOD.
         */
        fun apply(programUrl: ProgramUrl): XyzUrl {
            return XyzUrl(
                when (programUrl.type) {
                    0 -> TYPE_EZ_PLAYBACK
                    1 -> TYPE_SVC_VOD
                    2 -> TYPE_YOUTUBE
                    else -> TYPE_SVC_VOD
                },
                programUrl.urlString
            )
        }
    }

    /**
     * Made public so callers can copy instances; Object.clone makes a shallow copy that shares the
     * url string.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false

        other as XyzUrl

        if (type != other.type) return false
        if (url != other.url) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type
        result = 31 * result + url.hashCode()
        return result
    }

    override fun toString(): String {
        return "XyzUrl(type=$type, url='$url')"
    }


}
