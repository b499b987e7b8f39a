/*
 * Orders channels by name with a collator for the default locale, so sorting follows that locale's
 * rules rather than raw character codes.
 */
package com.callara.vlive.presenter

import com.callara.vlive.bean.XyzChannel
import java.text.Collator
import java.util.Comparator
import java.util.Locale

internal object ChannelNameComparator : Comparator<XyzChannel> {
    override fun compare(channel1: XyzChannel, channel2: XyzChannel): Int {
        return Collator.getInstance(Locale.getDefault()).compare(channel1.name, channel2.name)
    }
}
