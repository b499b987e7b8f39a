/*
 * Merges the per-category channel lists into one list, keeping category order and each list's
 * order; duplicates stay, and empty input gives an empty list.
 */
package com.callara.vlive.presenter

import com.callara.vlive.bean.XyzChannel
import io.reactivex.functions.Function

internal object LocalCacheFlatten: Function<List<List<XyzChannel>>, List<XyzChannel>> {
    override fun apply(lists: List<List<XyzChannel>>): List<XyzChannel> {
        //把所有分类缓存的频道放在一个 List 中
        return java.util.ArrayList<XyzChannel>().apply {
            lists.forEach {
                addAll(it)
            }
        }
    }
}
