/*
 * A single ExReporter that forwards every report to each registered reporter, in the order they
 * were added.
 */
package com.xyz.base.app.collect

import android.content.Context

/**
 * 用于关联多个上传工具同时调用
 */
object CompositeExReporter : ExReporter {

    fun init(context: Context) {

    }

    private val reporters: MutableList<ExReporter> by lazy {
        ArrayList<ExReporter>()
    }

    override fun report(throwable: Throwable) {
        for (reporter in reporters) {
            reporter.report(throwable)
        }
    }

    fun addReporter(reporter: ExReporter) {
        // Skips a reporter already in the list by equals, so none is called twice.
        if (!reporters.contains(reporter)) {
            reporters.add(reporter)
        }
    }
}
