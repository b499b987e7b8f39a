package com.callara.vlive.ui.widget

import android.content.Context
import android.view.View
import android.widget.TableLayout
import tv.danmaku.ijk.media.player.IMediaPlayer

/**
 * Debug overlay of the player's media info, one row per value, bound through TableLayoutBinder.
 */
class InfoHudViewHolder(context: Context, tableLayout: TableLayout) {
    private val binder = TableLayoutBinder(context, tableLayout)
    private val playerRow: View = binder.addMediaInfoRow("player", null)
    private val sizeRow: View = binder.addMediaInfoRow("video", null)
    private val durationRow: View = binder.addMediaInfoRow("duration", null)
    private val prepareRow: View = binder.addMediaInfoRow("prepare", null)
    private var player: IMediaPlayer? = null

    fun setPlayer(player: IMediaPlayer?) {
        this.player = player
        binder.bindValue(playerRow, player?.javaClass?.simpleName)
        updateMediaInfo()
    }

    /**
     * [time] is the milliseconds from start to prepared; the media info is read again then.
     */
    fun setPrepareTime(time: Long) {
        binder.bindValue(prepareRow, "$time ms")
        updateMediaInfo()
    }

    private fun updateMediaInfo() {
        val player = player
        binder.bindValue(sizeRow, player?.let { "${it.videoWidth} x ${it.videoHeight}" })
        binder.bindValue(durationRow, player?.let { "${it.duration} ms" })
    }
}
