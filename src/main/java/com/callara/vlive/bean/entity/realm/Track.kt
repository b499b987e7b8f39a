/*
 * Defines one timestamped playback event stored in Realm: an Int code, a description, the send
 * time as a Long and as text, and the channel number. The companion holds the named code values,
 * grouped by sign and numeric range.
 */
package com.callara.vlive.bean.entity.realm

import android.annotation.SuppressLint
import io.realm.RealmObject

@SuppressLint("SimpleDateFormat")
open class Track : RealmObject() {

    /**
     * Negative values mark errors, 5 to 14 cover playback lifecycle steps, 15 to 17 are timeouts,
     * and 18 and 19 are URL events. These compile-time constants are not stored fields.
     */
    companion object {
        const val MEDIA_ERROR = -1
        const val MEDIA_TVBUS_ERROR = -2
        const val MEDIA_RETRY_SLEEP_TIME = -3

        const val MEDIA_INIT = 5
        const val MEDIA_STARTED = 6
        const val MEDIA_PAUSED = 7
        const val MEDIA_STOPPED = 8
        const val MEDIA_SKIPPED = 9
        const val MEDIA_START_LOADING = 10
        const val MEDIA_PLAYING = 11
        const val MEDIA_START_BUFFER = 12
        const val MEDIA_END_BUFFER = 13
        const val MEDIA_FINISH = 14

        const val MEDIA_LOADING_TIMEOUT = 15
        const val MEDIA_BUFFER_TIMEOUT = 16
        const val MEDIA_PLAY_TIMEOUT = 17

        const val MEDIA_GET_URL = 18
        const val MEDIA_SET_URL = 19
    }

    /**
     * The underscore is needed because when is a Kotlin keyword. The default 0 stands for an unset
     * time.
     */
    var _when: Long = 0//发送时间
    var whenString: String? = null//请求开始时间
    var des: String? = null//相关数据
    var what: Int = 0//事件ID
    /**
     * Non-null with an empty default, so a Track saved without a channel stores "" rather than
     * null.
     */
    var channelNo : String  = ""//频道号

    override fun toString(): String {
        return "Track(_when=${_when}, whenString=${whenString}, des=${des}, what=${what} channelNo=${channelNo})"
    }

}
