package com.xyz.base.reporter.command

/**
 * When stored events are uploaded: see ReporterManager.monitor.
 */
enum class UploadStrategy {
    INSTANT, APP_LAUNCH, BATCH, PERIOD, LAUNCH_PERIOD_BATCH, TIMED_TASK
}
