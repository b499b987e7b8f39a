/*
 * Mutable serializable record holding each time twice, as text in startTime and endTime and as
 * Long in startTimeC and endTimeC; nothing keeps the pairs in step.
 */
package com.xyz.base.service.live.bean.vlive

import java.io.Serializable

class ProgramBean : Serializable{
    var albumId: Int = 0
    var albumName: String? = null
    var albumTitle: String? = null
    var contentType: String? = null
    var duration: Int = 0
    var enable: Boolean = false
    var endTime: String? = null
    var endTimeC: Long = 0
    var name: String? = null
    var playUrlList: String? = null
    var seq: String? = null
    var startTime: String? = null
    var startTimeC: Long = 0
    var status: Boolean = false
    var vedioId: Int = 0
}
