/*
 * Cursor over a list that starts at -1, so next() first yields element 0. Each navigation method
 * returns the element it would reach and moves only when goto is true. Out-of-range indices and
 * null elements give null and leave the position unchanged.
 */
package com.callara.vlive.utils

open class XyzListIterator<T>(private val items: List<T>) {
    private var position = -1

    fun current(): T? = items.getOrNull(position)
    fun getPosition() = position

    fun hasNext(): Boolean = items.getOrNull(nextIndex()) != null
    fun hasPrevious(): Boolean = items.getOrNull(previousIndex()) != null

    fun first(goto: Boolean = false): T? = items.getOrNull(0)?.also {
        if (goto) position = 0
    }

    fun next(goto: Boolean = false): T? = items.getOrNull(nextIndex())?.also {
        if (goto) position = nextIndex()
    }

    fun nextIndex() = position + 1

    fun previous(goto: Boolean = false): T? = items.getOrNull(previousIndex())?.also {
        if (goto) position = previousIndex()
    }

    fun previousIndex() = position - 1

    /**
     * Accepts any value unchecked, and an out-of-range position makes current() return null.
     */
    fun setPosition(new: Int) {
        position = new
    }

    fun last(goto: Boolean = false): T? = items.getOrNull(items.lastIndex)?.also {
        if (goto) position = items.lastIndex
    }
}
