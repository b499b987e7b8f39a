/*
 * MediaFormat wrapper whose getString always returns an empty string and getInteger always -1,
 * ignoring the Format.
 */
package com.xyz.library.player.exo

import com.google.android.exoplayer2.Format
import com.xyz.module.play.core.MediaFormat

class ExoPlayerMediaFormat(exoFormat: Format) : MediaFormat {
    override fun getString(key: String) = ""

    override fun getInteger(key: String?) = -1

}
