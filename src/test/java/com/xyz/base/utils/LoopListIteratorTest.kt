/*
 * Checks toLoopListIterator on a list and an array. It starts on the first element, and from the
 * last it wraps back to the first when looping even though hasNext is false. With setLoop(false)
 * it stays on the last element, and an empty list gives null.
 */
package com.xyz.base.utils

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

class LoopListIteratorTest {

    @Test
    fun stepsToTheEndThenWrapsWhileLooping() {
        val it = listOf("a", "b", "c").toLoopListIterator()!!
        assertEquals("a", it.current())
        assertEquals("b", it.next())
        assertEquals("c", it.next())
        assertFalse(it.hasNext())
        assertEquals("a", it.next())
        assertEquals(0, it.position())
    }

    @Test
    fun staysOnTheLastWhenNotLooping() {
        val it = arrayOf("a", "b").toLoopListIterator()!!
        it.setLoop(false)
        it.next()
        assertEquals("b", it.next())
        assertEquals(1, it.position())
    }

    @Test
    fun emptyListGivesNoIterator() {
        assertNull(emptyList<String>().toLoopListIterator())
    }
}
