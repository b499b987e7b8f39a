/*
 * Mutable serializable record whose start and end each come as an Int field and a separate string
 * field, with neither derived from the other.
 */
package com.xyz.base.service.live.bean

import java.io.Serializable

class SvcEpgBean : Serializable {
    var endTime: Int = 0
    var endTimes: String? = null
    var epgDate: String? = null
    var shortSynopsis: String? = null
    var showTime: String? = null
    var startTime: Int = 0
    var startTimes: String? = null
    var title: String? = null
    var tvNo: String? = null

}
