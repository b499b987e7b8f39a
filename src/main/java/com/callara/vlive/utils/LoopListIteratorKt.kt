/*
 * Wraps a non-empty list or array in LoopListIterator, and gives null when it is empty.
 */
package com.callara.vlive.utils

fun <T> List<T>.loopListIterator() = takeIf { this.isNotEmpty() }?.let { LoopListIterator(it) }

fun <T> Array<T>.loopListIterator() = asList().loopListIterator()
