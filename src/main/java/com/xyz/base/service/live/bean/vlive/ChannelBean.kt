/*
 * Mutable serializable channel record; playing is plain text, not a PlayingBean.
 */
package com.xyz.base.service.live.bean.vlive

import java.io.Serializable

class ChannelBean : Serializable{
    var channelId: Int = 0
    var kindId: Int = 0
    var name: String? = null
    var no: String? = null
    var playing: String? = null
}
