/*
 * Walks a non-empty list by an index that starts at 0, and a forward step past the last element
 * wraps to the first. nextElement only peeks unless overIndex is true, in which case it also moves
 * the index. As an Iterator, hasNext stops at the last index and next moves the index, so next()
 * returns the element after current().
 */
package com.callara.vlive.utils

import kotlin.Pair

/**
 * 不能包装空数组
 * */
class LoopListIterator<T>(private val list: List<T>) : Iterator<T> {
    /**
     * This is never reassigned, so every forward step wraps.
     */
    private var looping: Boolean = true
    private var index = 0

    fun current(): T {
        return list[index]
    }

    fun getIndex(): Int {
        return index
    }

    fun hasNextElement(overIndex: Boolean = false): Boolean {
        return canStep(1, overIndex)
    }

    fun nextElement(overIndex: Boolean = false): T {
        return advance(index + 1, 1, looping, overIndex)
    }

    /**
     * Only 1 and -1 shift the index, and other directions test the current index. When overIndex
     * is true, any non-empty list passes, because advance wraps. For example, with size 3 and
     * index 2, a step of 1 gives false.
     */
    private fun canStep(direction: Int, overIndex: Boolean = false): Boolean {
        if (list.isEmpty()) return false
        if (overIndex) return true
        val size = list.size
        val target = index + when (direction) {
            1 -> 1
            -1 -> -1
            else -> 0
        }
        return target >= 0 && target < size
    }

    private fun advance(target: Int, direction: Int, loop: Boolean, overIndex: Boolean = false): T {
        val result = findElement(target, direction, loop)
        if (overIndex) {
            index = result.second
        }
        return result.first
    }

    /**
     * A null from getOrNull counts as out of range. With loop set, it retries at lastIndex
     * (backward) or 0 (forward); otherwise it returns the current element and index.
     */
    private fun findElement(target: Int, direction: Int, loop: Boolean): Pair<T, Int> {
        val result = list.getOrNull(target)
        return result?.let {
            it to target
        } ?: if (loop) {
            val newTarget = if (direction == -1) list.lastIndex else 0
            findElement(newTarget, direction, loop)
        } else {
            current() to getIndex()
        }
    }

    override fun hasNext(): Boolean {
        return hasNextElement()
    }

    override fun next(): T {
        return nextElement(true)
    }

    companion object
}
