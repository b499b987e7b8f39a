/*
 * Concatenates the inner channel lists into one new ArrayList, keeping their order: [[A, B], [],
 * [C]] gives [A, B, C].
 */
package com.callara.vlive.presenter

import com.callara.vlive.bean.XyzChannel

import io.reactivex.functions.Function

object InternetChannelFlattener : Function<List<List<XyzChannel>>, ArrayList<XyzChannel>> {
    override fun apply(t: List<List<XyzChannel>>): ArrayList<XyzChannel> {
        val array = ArrayList<XyzChannel>()
        t.flatMapTo(array, { it })
        return array
    }
}
