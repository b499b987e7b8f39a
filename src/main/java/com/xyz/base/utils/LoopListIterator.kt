package com.xyz.base.utils

/**
 * Steps through a non-empty list. It starts on the first element; next() moves on and, while
 * looping (the default), wraps from the last element to the first, otherwise stays on the last.
 * hasNext() is true until the last element is reached, whether looping or not.
 */
class LoopListIterator<T>(private val list: List<T>) : Iterator<T> {
    private var loop = true
    private var index = 0

    fun setLoop(loop: Boolean) {
        this.loop = loop
    }

    fun current(): T = list[index]

    fun position(): Int = index

    fun count(): Int = list.size

    fun size(): Int = list.size

    override fun hasNext(): Boolean = index + 1 < list.size

    override fun next(): T {
        if (hasNext()) index++ else if (loop) index = 0
        return current()
    }
}

/** null for an empty list, which a LoopListIterator can't wrap */
fun <T> List<T>.toLoopListIterator(): LoopListIterator<T>? = takeIf { it.isNotEmpty() }?.let { LoopListIterator(it) }

fun <T> Array<T>.toLoopListIterator(): LoopListIterator<T>? = asList().toLoopListIterator()

fun <T> List<T>.asIterator(): LoopListIterator<T>? = toLoopListIterator()
