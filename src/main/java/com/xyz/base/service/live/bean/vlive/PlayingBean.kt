/*
 * Mutable serializable record whose times are Long values and whose url entries sit in nested
 * ListBean objects.
 */
package com.xyz.base.service.live.bean.vlive

import java.io.Serializable

class PlayingBean : Serializable{
    var albumId: Int = 0
    var albumName: String? = null
    var albumTitle: String? = null
    var channelId: Int = 0
    /**
     * contentType and contenttype are two separate fields; setting one leaves the other unchanged.
     */
    var contentType: String? = null
    var contenttype: String? = null
    var cpId: Int = 0
    var duration: Int = 0
    var enable: Boolean = false
    var endTime: Long = 0
    var name: String? = null
    var now: Long = 0
    var playUrlList: String? = null
    var seq: String? = null
    var startTime: Long = 0
    var vedioId: Int = 0
    var list: List<ListBean>? = null

    /**
     * Must stay Serializable, because writing a PlayingBean also writes each entry of list.
     */
    class ListBean : Serializable{
        var codingGrade: String? = null
        var codingGradeName: String? = null
        var contentType: String? = null
        var m3u8Url: String? = null
        var sort: String? = null
    }
}
