/*
 * Builds the same name(logicalChannelNum) label for cached channels; a null name throws.
 */
package com.callara.vlive.presenter

import com.callara.vlive.bean.XyzChannel

object LocalCacheChannelLabel : (XyzChannel) -> CharSequence {
    override fun invoke(it: XyzChannel): CharSequence = "${it.name!!}(${it.logicalChannelNum})"
}
