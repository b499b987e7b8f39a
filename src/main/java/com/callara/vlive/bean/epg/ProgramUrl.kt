/*
 * Pairs a url string with a type code that tells how to play it.
 */
package com.callara.vlive.bean.epg

data class ProgramUrl(val urlString: String, val type: Int) {
    companion object {
        const val LIVE_PLAYBACK_URL = 0
        const val SVC_VOD_URL = 1
        const val YOUTUBE_URL = 2
    }
}
