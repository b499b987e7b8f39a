/*
 * Holds the reporter's settings as read-only values built through the nested Builder. The Builder
 * fills fixed defaults in its init block, lets callers change some of them through chained setters
 * or public properties, and build() hands itself to the private constructor, whose init copies
 * each value across. The copy happens once, in build(), so changing the Builder afterwards does
 * not affect a Configuration already built. validate() can then reject a batch size or period that
 * is not positive.
 */
package com.xyz.base.reporter.base

import android.content.Context

import com.xyz.base.reporter.action.ReporterManager
import com.xyz.base.reporter.command.UploadStrategy
import com.xyz.base.reporter.utils.TimeUtils

/**
 * 功能介绍：adreport配置
 */
class Configuration private constructor(builder: Builder) {
    val context: Context
    val uploadStrategy: UploadStrategy
    val reportTime: Long
    val batchSize: Int
    val timeoutSeconds: Long
    val enabled: Boolean?
    val retryCount: Long
    val heartbeatType: ReporterManager.HeardBeartType
    val appType: ReporterManager.AppType
    val periodTime: Int

    class Builder(context: Context) {
        var context: Context
            private set
        var timeoutMillis: Int
            private set
        var uploadStrategy: UploadStrategy
        var reportTime: Long
            private set
        var batchSize: Int
        var timeoutSeconds: Long
        var enabled: Boolean? = null
            private set
        var retryCount: Long
        var heartbeatType: ReporterManager.HeardBeartType
            private set
        var appType: ReporterManager.AppType

        // Minutes between two uploads of the PERIOD strategies.
        var periodTime: Int = 30

        /**
         * Setters return the same Builder so calls can chain, as in
         * Builder(ctx).setBatchSize(20).setRetryCount(5).build(); none of them checks its value.
         */
        fun setBatchSize(batchSize: Int): Builder {
            this.batchSize = batchSize
            return this
        }

        fun setUploadStrategy(uploadStrategy: UploadStrategy): Builder {
            this.uploadStrategy = uploadStrategy
            return this
        }
        fun setTimeoutSeconds(timeoutSeconds: Long): Builder {
            this.timeoutSeconds = timeoutSeconds
            return this
        }
        fun setRetryCount(retryCount: Long): Builder {
            this.retryCount = retryCount
            return this
        }
        fun setAppType(appType: ReporterManager.AppType): Builder {
            this.appType = appType
            return this
        }

        fun build(): Configuration {
            return Configuration(this)
        }

        init {
            // Keeps the application context rather than the one passed in, so a Configuration
            // built from an Activity does not hold on to that Activity.
            this.context = context.applicationContext
            timeoutMillis = 30000
            uploadStrategy = UploadStrategy.INSTANT

            // Computed once, when the Builder is created, from TimeUtils.getTime(8, 30, 0, 0); the
            // private setter leaves callers no way to change it.
            reportTime = TimeUtils.getTime(8,30,0,0)
            batchSize = 50

            timeoutSeconds = 30
            retryCount = 3
            heartbeatType = ReporterManager.HeardBeartType.TV
            appType = ReporterManager.AppType.LIVE
        }
    }

    init {
        context = builder.context
        builder.timeoutMillis
        uploadStrategy = builder.uploadStrategy
        reportTime = builder.reportTime
        batchSize = builder.batchSize
        timeoutSeconds = builder.timeoutSeconds
        enabled = builder.enabled
        retryCount = builder.retryCount
        heartbeatType = builder.heartbeatType
        appType = builder.appType
        periodTime = builder.periodTime
    }

    /**
     * Called by ReporterManager.monitor: a batch size and an upload period must be positive.
     */
    fun validate() {
        // For example, setBatchSize(0), or periodTime set to 0 directly on the Builder, makes
        // require throw IllegalArgumentException with the bad value in its message.
        require(batchSize > 0) { "batchSize must be positive: $batchSize" }
        require(periodTime > 0) { "periodTime must be positive: $periodTime" }
    }
}
