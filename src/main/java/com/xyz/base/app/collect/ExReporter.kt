package com.xyz.base.app.collect

/**
 * Receives an exception that was caught and handled, for reporting.
 */
interface ExReporter {
    fun report(throwable: Throwable)
}
