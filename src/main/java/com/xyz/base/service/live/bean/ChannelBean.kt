/*
 * Holds one channel record as mutable serializable fields, with its playlist entries kept as
 * nested PlaylistBean objects alongside the raw playlistStr text.
 */
package com.xyz.base.service.live.bean

import java.io.Serializable

class ChannelBean : Serializable {
    var epgAddress: String? = null
    var epgFileType: String? = null
    var extend: String? = null
    var flag: String? = null
    /**
     * hasEpg and hasRecord are strings, not booleans, so callers compare their text.
     */
    var hasEpg: String? = null
    var hasRecord: String? = null
    var id: Int = 0
    var livePass: String? = null
    var liveUrl: String? = null
    var mediaType: String? = null
    var onid: String? = null
    var playlistStr: String? = null
    var recordUrl: String? = null
    var serviceId: String? = null
    var targetDomain: String? = null
    var targetTitle: String? = null
    var timeshift: Int = 0
    var tsid: String? = null
    var tvLogicalNo: String? = null
    var tvLogo: String? = null
    var tvName: String? = null
    var tvNo: String? = null
    var playlist: List<PlaylistBean>? = null

    /**
     * Must stay Serializable, because serializing a ChannelBean also writes each entry of
     * playlist.
     */
    class PlaylistBean : Serializable {
        var sort: Int = 0
        var type: String? = null
        var url: String? = null
    }
}
