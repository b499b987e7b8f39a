/*
 * Realm-persisted, serializable playback-history record for one album, keyed by albumId so each
 * album maps to a single row.
 */
package com.xyz.module.vod.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable

open class LocalAlbumHistory @JvmOverloads constructor(
        @PrimaryKey var albumId: Int = -1,
        var channelId: Int = -1,
        var columnId: Int = -1,
        var albumSourceId: Int = -1, //播放的源id
        var albumTitle: String = "",
        var playStatus: Int = 0,
        var type: Int = -1, //视频类型
        var currentPosition: Long = 0L,
        var duration: Long = 0L,
        var poster: String = "",
        var date: Long = 0L,
        var privateAlbum: Int = 0 //私密
) : RealmObject(), Serializable {

        /**
         * Lists every stored field; a data class cannot be open, so this is written out.
         */
        override fun toString(): String {
                return "LocalAlbumHistory(albumId=$albumId, channelId=$channelId, columnId=$columnId, albumSourceId=$albumSourceId, albumTitle='$albumTitle', playStatus=$playStatus, type=$type, currentPosition=$currentPosition, duration=$duration, poster='$poster', date=$date, privateAlbum=$privateAlbum)"
        }

        companion object {

        }
}
