/*
 * A Realm-stored subtitle adjustment keyed by id, holding a video id, a float position offset, a
 * long time offset and a format string.
 */
package com.xyz.module.vod.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable

/*
字幕调整
 */
open class SubtitleAdjustment @JvmOverloads constructor (


    @PrimaryKey var id: Int = -1,

    var videoId: Int = -1,

    var positionOffset: Float = 0.0f,

    var timeOffset: Long = 0L,

    var format: String = "",

    ): RealmObject(), Serializable {

    companion object {}

    override fun toString(): String {
        // Lists all five fields, with format in quotes.
        return "SubtitleAdjustment(id=$id, videoId=$videoId, positionOffset=$positionOffset, timeOffset=$timeOffset, format='$format')"
    }
}
