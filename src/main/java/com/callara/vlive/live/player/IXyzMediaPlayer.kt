/*
 * Extends the ijkplayer media player interface with track selection by index.
 */
package com.callara.vlive.live.player

import tv.danmaku.ijk.media.player.IMediaPlayer

interface IXyzMediaPlayer: IMediaPlayer {
    fun selectTrack(index: Int)
    fun findTrackIndex(index: Int): Int {
        return -1
    }
}
