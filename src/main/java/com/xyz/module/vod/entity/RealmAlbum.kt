/*
 * A Realm-stored album record keyed by albumId, linking one album to channel and column ids along
 * with its titles, type, poster, date and privateAlbum value.
 */
package com.xyz.module.vod.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable

open class RealmAlbum @JvmOverloads constructor(

    /*
    栏目/频道 的专辑
     */
    @PrimaryKey var albumId: Int = -1,
    var channelId: Int = -1,
    var columnId: Int = -1,
    var albumTitle: String = "",
    var albumEnTitle: String = "",
    var type: Int = -1,
    var poster: String = "",
    var date: Long = 0,
    var privateAlbum: Int = 0,

    ) : RealmObject(), Serializable {

    companion object {}

    override fun toString(): String {
        return "RealmAlbum(albumId=$albumId, channelId=$channelId, columnId=$columnId, albumTitle='$albumTitle', type=$type, poster='$poster', date=$date, privateAlbum=$privateAlbum)"
    }
}
