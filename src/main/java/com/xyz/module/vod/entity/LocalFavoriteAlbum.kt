/*
 * Realm-persisted, serializable favorite-album record keyed by albumId; fully defaulted parameters
 * give Realm its required no-argument constructor.
 */
package com.xyz.module.vod.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import java.io.Serializable

open class LocalFavoriteAlbum @JvmOverloads constructor(
        @PrimaryKey var albumId: Int = -1,
        var channelId: Int = -1,
        var columnId: Int = -1,
        var albumTitle: String = "",
        var type: Int = -1,
        var poster: String = "",
        var date: Long = 0L
) : RealmObject(), Serializable {
    companion object {

    }
}
