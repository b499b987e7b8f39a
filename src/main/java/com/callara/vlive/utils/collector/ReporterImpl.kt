/*
 * A collector that only configures the reporting library. Every playback callback is empty, so
 * events forwarded to it are dropped. Its init sets up reporting with retries, a timeout and
 * batched uploads, registers an error-time callback and then starts monitoring.
 */
package com.callara.vlive.utils.collector

import android.content.Context
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.reporter.HeardBeatErrorTimeCallBackIml
import com.xyz.base.reporter.action.ReporterManager
import com.xyz.base.reporter.base.Configuration
import com.xyz.base.reporter.command.UploadStrategy

class ReporterImpl : ICollector {

    override fun onAppStart(context: Context) {

    }

    override fun onPlayStart(context: Context, channel: XyzChannel?) {

    }

    override fun onPlayPrepared(context: Context, channel: XyzChannel?) {

    }

    override fun onPlayEnd(context: Context, channel: XyzChannel?) {

    }

    override fun onPlayError(context: Context, channel: XyzChannel?) {

    }

    override fun onChannelSwitch(context: Context, channel: XyzChannel?) {

    }

    override fun onPlayPause(context: Context, channel: XyzChannel?) {

    }

    override fun onFeedback(context: Context, channel: XyzChannel?, feedback: Int) {

    }

    override fun init(context: Context) {
        // Any exception during setup is caught and printed, so a failed setup leaves reporting
        // unconfigured rather than ending the thread that runs it.
        try {
            val builder = Configuration.Builder(context).apply {
                // Sets up to 5 retries and a 10 second timeout, and uploads go out in batches of
                // 200 under the launch-period batch strategy.
                retryCount = 5
                timeoutSeconds = 10
                uploadStrategy = UploadStrategy.LAUNCH_PERIOD_BATCH
                batchSize = 200
                appType = ReporterManager.AppType.LIVE
            }
            ReporterManager.init(builder.build())
            ReporterManager.setErrorTimeCallBack(HeardBeatErrorTimeCallBackIml)
            ReporterManager.monitor()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
