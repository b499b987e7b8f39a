package com.xyz.module.vod.entity

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey
import java.io.Serializable

/**
 * 用于存储剧集相关信息。
 *
 * @param shellAlbumId 合集ID, 一个合集里面包含多季。
 * @param seasonNum 季数
 * @param albumId 专辑ID，单季ID。
 * @param columnId 栏目ID
 */
open class SeasonInfo(
    @PrimaryKey
    var shellAlbumId: Int = -1,

    var seasonNum: Int = -1,

    var albumId: Int = -1,

    var columnId: Int = -1,

    ): RealmObject(), Serializable {

    /**
     * Equality compares all four fields rather than only the primary
     * key.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is SeasonInfo) return false
        return shellAlbumId == other.shellAlbumId && seasonNum == other.seasonNum &&
            albumId == other.albumId && columnId == other.columnId
    }

    /**
     * Example: fields 1, 2, 3, 4 give ((1*31+2)*31+3)*31+4 = 31810.
     */
    override fun hashCode(): Int {
        var result = shellAlbumId
        result = 31 * result + seasonNum
        result = 31 * result + albumId
        result = 31 * result + columnId
        return result
    }

    override fun toString(): String =
        "SeasonInfo(shellAlbumId=$shellAlbumId, seasonNum=$seasonNum, albumId=$albumId, columnId=$columnId)"
}
