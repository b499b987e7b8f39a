/*
 * Walks the channels of every category as one flat sequence, with a category iterator picking the
 * current category and a separate list iterator per category tracking the position inside it. The
 * ALL category gets no inner iterator, so while it is current, current() returns null and the
 * index methods return the category offset minus one. Global indexes add the current category's
 * start offset from cateIndex to the inner position. next and previous move to a neighbouring
 * category when the inner iterator returns null. sync sets both levels from a given channel.
 */
package com.callara.vlive.bean

import com.callara.vlive.utils.XyzListIterator

class ChannelIterator(private val channelData: ChannelData) {
    // 为每个分类（ALL 除外）创建一个独立的迭代器
    private val channelIterators: Map<Int, XyzListIterator<XyzChannel>> by lazy {
        channelData.categories.filter { it != ChannelCategory.ALL }.associate { it.id to XyzListIterator(it.xyzChannelList) }
    }
    // 分类列表的迭代器
    private val cateIterator: XyzListIterator<ChannelCategory> by lazy { XyzListIterator(channelData.categories) }
    /**
     * Every category, ALL included, takes a slice of the flat index space. For list sizes 3 and 2
     * the ranges are 0..2 and 3..4. An empty list gives the empty range start..start-1 and does
     * not move the start.
     */
    private val cateIndex: Map<ChannelCategory, IntRange> by lazy {
        LinkedHashMap<ChannelCategory, IntRange>().apply {
            var startIndex = 0
            channelData.categories.forEach { category ->
                val endIndex = startIndex + category.xyzChannelList.lastIndex
                this[category] = startIndex..endIndex
                startIndex += category.xyzChannelList.size
            }
        }
    }

    // 获取当前选中分类的频道迭代器
    private val channelIterator: XyzListIterator<XyzChannel>?
        get() {
            // Null when the category iterator has no current category, so every caller must handle
            // a missing inner iterator.
            val category = cateIterator.current() ?: return null
            return channelIterators[category.id]
        }

    private fun categoryOffset(): Int {
        // Falls back to 0 when there is no current category.
        return cateIterator.current()?.let { cateIndex[it]?.first } ?: 0
    }

    fun current(): XyzChannel? = channelIterator?.current()
    /**
     * Example: if the current category starts at 3 and its inner position is 1, this returns 4.
     */
    fun currentIndex(): Int = categoryOffset() + (channelIterator?.getPosition() ?: -1)


    // hasNext 和 hasPrevious 会跨越分类边界进行判断
    fun hasNext(): Boolean {
        channelIterator?.let {
            if (it.hasNext()) {
                return true
            }
        }
        // 尝试转到下一个类别
        if (cateIterator.hasNext()) {
            // Looks at the next category only to check that its iterator can supply a first
            // channel. ALL has no iterator, so reaching it gives false.
            val nextCategory = cateIterator.next(false)
            val nextChannelIterator = nextCategory?.let { channelIterators[it.id] }
            return nextChannelIterator?.first(false) != null
        }
        return false
    }

    fun hasPrevious(): Boolean {
        channelIterator?.let {
            if (it.hasPrevious()) {
                return true
            }
        }
        // 尝试转到上一个类别
        if (cateIterator.hasPrevious()) {
            // The same check in the other direction, which asks for the last channel of the
            // previous category.
            val previousCategory = cateIterator.previous(false)
            val previousChannelIterator = previousCategory?.let { channelIterators[it.id] }
            return previousChannelIterator?.last(false) != null
        }
        return false
    }

    fun isEmpty(): Boolean {
        return channelData.categories.isEmpty() || (!hasNext() && !hasPrevious())
    }

    fun next(cycle: Boolean = true): XyzChannel? {
        val channel = channelIterator?.next(cycle)
        return channel ?: run {
            // 切换到下一个类别的第一个频道
            val category = cateIterator.next(cycle)
            // Takes the first channel straight from the new category's list, because the
            // channelIterator getter now resolves to the new category.
            val nextChannel = category?.xyzChannelList?.firstOrNull()
            if (nextChannel != null && cycle) {
                // With cycling on, the new category's iterator is moved to its first element so
                // that the next step continues from the returned channel.
                channelIterator?.first(true)
            }
            return nextChannel
        }
    }

    fun nextIndex(): Int {
        return categoryOffset() + (channelIterator?.nextIndex() ?: -1)
    }

    fun previous(cycle: Boolean = true): XyzChannel? {
        val channel = channelIterator?.previous(cycle)
        return channel ?: run {
            // 切换到上一个类别的最后一个频道
            val category = cateIterator.previous(cycle)
            val previousChannel = category?.xyzChannelList?.lastOrNull()
            if (previousChannel != null && cycle) {
                // With cycling on, the new category's iterator is moved to its last element,
                // matching the channel that is returned.
                channelIterator?.last(true)
            }
            previousChannel
        }
    }

    fun previousIndex(): Int {
        return categoryOffset() + (channelIterator?.previousIndex() ?: -1)
    }

    fun sync(channel: XyzChannel?) {
        channel?.channelCategory?.let { category ->
            cateIterator.setPosition(channelData.categories.indexOf(category))
            channelIterator?.setPosition(category.xyzChannelList.indexOf(channel))
        }
    }
}
