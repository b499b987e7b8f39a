/*
 * Checks that CompositeExReporter hands one report to each registered reporter exactly once, even
 * when a reporter is registered twice.
 */
package com.xyz.base.app.collect

import org.junit.Assert.assertEquals
import org.junit.Test

class CompositeExReporterTest {
    class Recorder : ExReporter {
        val seen = mutableListOf<Throwable>()
        override fun report(throwable: Throwable) {
            seen += throwable
        }
    }

    @Test
    fun handsEachExceptionOnceToEveryReporter() {
        val a = Recorder()
        val b = Recorder()
        CompositeExReporter.addReporter(a)
        CompositeExReporter.addReporter(b)
        // Registering a again must not give it two copies of e, as the first assertion requires.
        CompositeExReporter.addReporter(a)
        val e = IllegalStateException("boom")
        CompositeExReporter.report(e)
        assertEquals(listOf(e), a.seen)
        assertEquals(listOf(e), b.seen)
    }
}
