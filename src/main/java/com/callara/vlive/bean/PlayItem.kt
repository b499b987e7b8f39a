/*
 * Serializable playable item with a title and ordered sources, the first of which is primary.
 */
package com.callara.vlive.bean

import android.text.TextUtils
import com.xyz.base.app.svc.checkGoodEgg
import java.io.Serializable

open class PlayItem : Serializable {
    var title: String? = null
    var sources: List<Source>? = null
    val primarySource get() = sources?.firstOrNull()

    var initialPosition: Long = 0
        get() = if (field < 10000) 0 else field

    class Source(private val rawUrl: String? = null) : Serializable {
        var finalUrl: String? = null

        var url: String = ""
            get() = if (!TextUtils.isEmpty(field)) field else (finalUrl ?: rawUrl)?.let { checkGoodEgg(it) } ?: ""
    }
}
