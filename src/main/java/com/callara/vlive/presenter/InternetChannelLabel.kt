/*
 * Formats a channel as name(logicalChannelNum); a null name throws.
 */
package com.callara.vlive.presenter

import com.callara.vlive.bean.XyzChannel

object InternetChannelLabel : (XyzChannel) -> CharSequence {
    override fun invoke(it: XyzChannel): CharSequence = "${it.name!!}(${it.logicalChannelNum})"
}
