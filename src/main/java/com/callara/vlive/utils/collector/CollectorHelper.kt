/*
 * Fans each app and playback event out to every registered collector, in registration order, and
 * holds the single most recent play log. The collector list is filled once, with one ReporterImpl,
 * when the object is first touched, and no code changes it afterwards. Callers create a log with
 * createPlayLog before reading lastPlayLog, and each new log replaces the previous one.
 */
package com.callara.vlive.utils.collector

import android.content.Context
import com.callara.vlive.bean.XyzChannel

object CollectorHelper : ICollector {
    private val collectors: MutableList<ICollector> = ArrayList()

    /**
     * Runs on first access to the object, so the reporter is registered before any event can be
     * forwarded.
     */
    init {
        addCollector(ReporterImpl())
    }

    private fun addCollector(collector: ICollector) {
        collectors.add(collector)
    }

    override fun onAppStart(context: Context) {
        for (collector in collectors) {
            collector.onAppStart(context)
        }
    }

    override fun onPlayStart(context: Context, channel: XyzChannel?) {
        for (collector in collectors) {
            collector.onPlayStart(context, channel)
        }
    }

    override fun onPlayPrepared(context: Context, channel: XyzChannel?) {
        for (collector in collectors) {
            collector.onPlayPrepared(context, channel)
        }
    }

    override fun onPlayEnd(context: Context, channel: XyzChannel?) {
        for (collector in collectors) {
            collector.onPlayEnd(context, channel)
        }
    }
    

    override fun onPlayError(context: Context, channel: XyzChannel?) {
        for (collector in collectors) {
            collector.onPlayError(context, channel)
        }
    }

    override fun onChannelSwitch(context: Context, channel: XyzChannel?) {
        for (collector in collectors) {
            collector.onChannelSwitch(context, channel)
        }
    }

    override fun onPlayPause(context: Context, channel: XyzChannel?) {
        for (collector in collectors) {
            collector.onPlayPause(context, channel)
        }
    }

    override fun onFeedback(context: Context, channel: XyzChannel?, feedback: Int) {
        for (collector in collectors) {
            collector.onFeedback(context, channel, feedback)
        }
    }

    /**
     * Collector setup runs on a new thread, so this returns at once, and events sent right after
     * it may reach collectors that are not yet initialised.
     */
    override fun init(context: Context) {
        Thread {
            for (collector in collectors) {
                collector.init(context)
            }
        }.start()

    }

    private var playLog: ICollector.ChannelPlayLog? = null

    /**
     * Precondition: createPlayLog must have been called first; otherwise playLog is null and the
     * !! throws NullPointerException.
     */
    val lastPlayLog: ICollector.ChannelPlayLog
        get() {
            return playLog!!
        }

    /**
     * 初始化 只记录一个地址 最后一个
     */
    fun createPlayLog(channel: XyzChannel?): ICollector.ChannelPlayLog {
        playLog = ICollector.ChannelPlayLog(channel)
        return playLog as ICollector.ChannelPlayLog
    }
}
