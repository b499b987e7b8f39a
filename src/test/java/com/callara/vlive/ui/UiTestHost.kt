/*
 * Shared fixture for the window and activity tests. One object answers every target interface the
 * windows ask for, while static helpers build channel data, reach VliveModule's private context
 * and wait for posted work. Windows register themselves in collectors, which tests then hand to
 * WindowCollectorHelper the way the activity would.
 */
package com.callara.vlive.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import com.callara.vlive.VliveModule
import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.bean.ChannelData
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.presenter.PlayManager
import com.callara.vlive.ui.widget.ChannelBarWindow
import com.callara.vlive.ui.widget.IChannelPasswordWindow
import com.callara.vlive.ui.widget.ITarget
import com.callara.vlive.ui.widget.VoiceSearchWindow
import org.robolectric.Shadows.shadowOf

/**
 * What the live screen hands its windows: the activity, its decor view and the collectors that
 * get the keys first; PlayManager plays through [played].
 */
class UiTestHost(val activity: Activity) : ITarget, IChannelPasswordWindow.Target,
    VoiceSearchWindow.IVoiceSearchWindowTarget, ChannelBarWindow.ITarget {
    override val context: Context get() = activity
    override val parentView: View get() = activity.window.decorView
    /**
     * A HashSet ignores a collector added twice and keeps no order, so the dispatch order comes
     * from each collector's priority.
     */
    val collectors = HashSet<ITarget.Collector>()
    val played = mutableListOf<XyzChannel>()

    override fun addCollector(willCollector: ITarget.Collector) {
        collectors.add(willCollector)
    }

    override fun removeCollector(collector: ITarget.Collector) {
        collectors.remove(collector)
    }

    fun attachPlayManager() {
        // The worker reports nothing as playing and records each channel it is asked to play. play
        // returns true because adding to a list always does.
        PlayManager.attach(object : PlayManager.Worker {
            override fun clear2(channel: XyzChannel) {}
            override fun isPlaying(channel: XyzChannel) = false
            override fun play(channel: XyzChannel, vararg ext: Any): Boolean = played.add(channel)
            override fun stop(channel: XyzChannel) {}
        }, activity.window.decorView)
    }

    companion object {
        /** VliveModule's switches read the context that App.onCreate gives VliveModule.init. */
        fun giveVliveModuleContext(app: Application) {
            // The field is set with a null receiver, so it must be static. getDeclaredField throws
            // if VliveModule has no field by that name.
            VliveModule::class.java.getDeclaredField("context").apply { isAccessible = true }.set(null, app)
        }

        /**
         * One number fills all three numberings: channel 12 gets channelNo 12, tvNo "12" and
         * logicalChannelNum 12.
         */
        fun channel(no: Int, name: String) = XyzChannel().apply {
            channelNo = no
            this.name = name
            tvNo = "$no"
            logicalChannelNum = no
        }

        /**
         * Wraps the channels in a single category with id 100 whose English name is given as a
         * locale list.
         */
        fun channelData(vararg channels: XyzChannel) = ChannelData().apply {
            categories = mutableListOf(ChannelCategory().apply {
                id = 100
                name = "[{'locale': 'en', 'str': 'News'}]"
                xyzChannelList = channels.toMutableList()
            })
        }

        /** Lets background work finish and runs what it posts to the main thread. */
        fun idleUntil(done: () -> Boolean) {
            // Runs at most 100 rounds with 20 ms of real sleep, about two seconds. It returns
            // quietly if done never holds, so idleUntil { false } just waits the whole time and
            // callers assert afterwards.
            repeat(100) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                Thread.sleep(20)
            }
        }
    }
}
