/*
 * A container for the category list, with lookups for the preset ALL and LIKE categories and a
 * shared EMPTY instance.
 */
package com.callara.vlive.bean

import java.io.Serializable

class ChannelData : Cloneable, Serializable {

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        // The copy gets its own list, but the ChannelCategory objects inside are shared with the
        // original.
        val copy = super.clone() as ChannelData
        copy.categoryList = ArrayList(categoryList)
        return copy
    }
    /**
     * 频道源数据
     */
    private var categoryList = ArrayList<ChannelCategory>()

    var categories: MutableList<ChannelCategory>
        get() = categoryList
        set(mCategories) {
            // Copies the given elements instead of keeping the caller's list.
            categoryList.clear()
            categoryList.addAll(mCategories)
        }

    /**
     * Matches through ChannelCategory.equals, that is by id and name, and yields null when the
     * list has no such entry.
     */
    @Suppress("PropertyName")
    val theAll get() = categories.firstOrNull { it == ChannelCategory.ALL }

    @Suppress("PropertyName")
    val theLike get() = categories.firstOrNull { it == ChannelCategory.LIKE }

    override fun toString(): String {
        return "ChannelData{" +
                "mCategories=" + categories +
                '}'
    }

    companion object {
        val EMPTY = ChannelData().apply { categories = ArrayList() }

    }
}
