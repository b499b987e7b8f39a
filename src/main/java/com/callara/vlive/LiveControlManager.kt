/*
 * Keeps an in-memory table of channel airing windows and tells listeners when a window opens or
 * closes. init loads schedules from the disk cache first and then from the EPG service, rebuilding
 * the helper list and the on/off timers on the main thread for each list that arrives. Each
 * ScreenBeanHelper estimates the current time from its start time plus the elapsed time since it
 * was created. The two handler timers re-post themselves after every firing until no boundary is
 * left.
 */
package com.callara.vlive

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.callara.vlive.bean.XyzChannel
import com.xyz.base.service.ServiceProvider
import com.xyz.base.service.live.bean.ScreenBean
import com.xyz.base.service.svc.RESULT
import com.xyz.base.utils.L
import com.xyz.base.utils.diskcache.EzCache
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.text.DateFormat
import java.util.Date

/**
 * Manage live information from server
 */
object LiveControlManager {

    /**
     * Callbacks are posted to the main looper by the on and off timers.
     */
    interface Listener {
        fun onPlayStateChanged(play: Boolean, channelNo: String, program: String?)
    }

    /**
     * A set, so adding the same listener twice still notifies it only once.
     */
    private val listeners = hashSetOf<Listener>()
    /**
     * Empty until init's first emission, so until then every channel counts as out of schedule.
     */
    private val helpers = arrayListOf<ScreenBeanHelper>()

    /**
     * Separate handlers let each emission cancel all pending on-tasks and off-tasks in one call
     * apiece.
     */
    private val onHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
    private val offHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Check if a channel is out of schedule or not
     * @param   xyzChannel    a channel information
     * @return  true  if it is out of schedule otherwise it is in schedule
     */
    fun isOutOfSchedule(xyzChannel: XyzChannel): Boolean {
        // Find matching helpers
        val helper = helpers.firstOrNull {
            it.getChannelCode() == xyzChannel.tvNo
        }
        // True both for channels with no loaded schedule and for loaded channels that are outside
        // every window.
        return null == helper || !helper.isAiring()
    }

    /**
     * Find play url from the loaded schedules
     * @param   xyzChannel    a channel information
     * @return  the play url if the channel is airing otherwise null
     */
    fun findPlayUrl(xyzChannel: XyzChannel): String? {
        // Find matching helpers
        val helper = helpers.firstOrNull {
            it.getChannelCode() == xyzChannel.tvNo
        }
        return helper?.getPlayUrl()
    }

    /**
     * Call once with the main looper available; each emitted list (cache, then network) replaces
     * the previous state.
     */
    @SuppressLint("CheckResult")
    fun init(context: Context) {
        val cacheResourceFlowable = loadFromCache()
        val networkResourceFlowable = loadFromNetwork()
        // Try to load from both cache and network sources; a network error must not drop the
        // cached schedules still on their way to the main thread
        Flowable.concat(cacheResourceFlowable, networkResourceFlowable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread(), true)
                .subscribe({ list ->
                    list.forEach {
                    }
                    // Remove pending tasks
                    onHandler.removeCallbacksAndMessages(null)
                    // Timers from an earlier emission still point at old helpers, so they are
                    // dropped before new ones are posted.
                    offHandler.removeCallbacksAndMessages(null)
                    L.log("Remove all next task")

                    // Add next active timer
                    list.forEach {
                        scheduleOnTask(onHandler, it)
                        scheduleOffTask(offHandler, it)
                    }

                    // Attach into memory, replacing the cached schedules with the fetched ones
                    helpers.clear()
                    helpers.addAll(list)
                }, {
                    it.printStackTrace()
                })
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    private fun loadFromCache(): Flowable<List<ScreenBeanHelper>> {
        // Emits at most one cached result and then completes, so concat always moves on to the
        // network source.
        return Flowable.create<RESULT<List<ScreenBean>>>({ emitter ->
            val ezCache = EzCache.Companion.getCache("ch_ctl")
            val result = ezCache.get<RESULT<List<ScreenBean>>>("ch_ctl", null)
            if (null != result) {
                emitter.onNext(result)
            }
            emitter.onComplete()
        }, BackpressureStrategy.BUFFER)
                .map {
                    // Cached data has no fresh server time, so the device clock is used as the
                    // start time.
                    it.result?.map {
                        ScreenBeanHelper(System.currentTimeMillis(), it)
                    } ?: emptyList()
                }
    }

    private fun loadFromNetwork(): Flowable<List<ScreenBeanHelper>> {
        return ServiceProvider.getEpgService().getScreens()
                .doOnNext {
                    // Stores the raw response so the next init can show schedules before the
                    // network answers.
                    EzCache.Companion.getCache("ch_ctl").put("ch_ctl", it)
                }
                .map {
                    // The response's longTime serves as server time in milliseconds and anchors
                    // every helper built from it.
                    it.result?.map { nxt ->
                        ScreenBeanHelper(it.longTime, nxt)
                    } ?: emptyList()
                }
    }

    /**
     * Each entry of screenBean.t is treated as a [start, end] pair in seconds; entries of any
     * other size are ignored.
     */
    private class ScreenBeanHelper(
            private val startTime: Long,
            private val screenBean: ScreenBean
    ) {

        private val createdElapsed: Long = SystemClock.elapsedRealtime()
        private val dateFormat : DateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM)

        private fun getCurrentTime(): Long {
            // For example, startTime 1,000,000 with creation at elapsed 5,000 gives 1,003,000 at
            // elapsed 8,000, so this is immune to device clock changes.
            return startTime + (SystemClock.elapsedRealtime() - createdElapsed)
        }

        fun getChannelCode(): String? {
            return screenBean.c
        }

        fun getTimeUntilOff(): Long {
            return getOffTime() - getCurrentTime()
        }

        fun getTimeUntilOn(): Long {
            return getOnTime()  - getCurrentTime()
        }

        fun getPlayUrl(): String? {
            return if (this.isAiring()) screenBean.p else null
        }

        /**
         * With t=[[100,200],[300,400]] and a current time of 250,000 ms, this returns 400,000; it
         * returns -1 if every window has already ended.
         */
        fun getOffTime(): Long {
            return screenBean.t
                    .filter { it.size == 2 }
                    .map { it.map { m -> m * 1000L } }
                    .firstOrNull { it[1] > getCurrentTime() }?.get(1) ?: -1L
        }

        /**
         * In the same example this returns 300,000; the strict comparison skips a start equal to
         * now, so a boundary that just fired is never returned again.
         */
        fun getOnTime(): Long {
            return screenBean.t
                    .filter { it.size == 2 }
                    .map { it.map { m -> m * 1000L } }
                    .firstOrNull { it[0] > getCurrentTime() }?.get(0) ?: -1L
        }

        fun isAiring(): Boolean {
            return screenBean.t
                    .filter { it.size == 2 }
                    .any {
                        val currentTime = getCurrentTime()
                        // Both ends are inclusive, so a time exactly at the start or the end still
                        // counts as airing.
                        it[0] * 1000L <= currentTime && it[1] * 1000L >= currentTime
                    }
        }

        override fun toString(): String {
            return "ScreenBeanHelper["  +
                    getChannelCode() + ", " +
                    dateFormat.format(Date(getCurrentTime())) + ", " +
                    dateFormat.format(Date(getOnTime())) + ", " +
                    dateFormat.format(Date(getOffTime())) + ", " +
                    getTimeUntilOn() + ", " +
                    getTimeUntilOff() + ", " +
                    getPlayUrl() + "]"
        }
    }

    private fun scheduleOnTask(handler: Handler, helper: ScreenBeanHelper) {
        // With no future start, getOnTime gives -1 and the delay is negative, so the chain stops
        // here.
        if (helper.getTimeUntilOn() >= 0L) {
            handler.postDelayed({
                L.log("")
                helper.getChannelCode()?.let { channel ->
                    listeners.forEach {
                        it.onPlayStateChanged(false, channel, helper.getPlayUrl())
                    }
                }
                // Re-posts for the next window's start, computed again from the helper's estimated
                // current time.
                scheduleOnTask(handler, helper)
            }, helper.getTimeUntilOn())
        }
    }

    private fun scheduleOffTask(handler: Handler, helper: ScreenBeanHelper) {
        if (helper.getTimeUntilOff() >= 0L) {
            handler.postDelayed({
                helper.getChannelCode()?.let { channel ->
                    listeners.forEach {
                        it.onPlayStateChanged(true, channel, null)
                    }
                }
                // Like the on-task, this stops once getOffTime finds no window ending later than
                // now.
                scheduleOffTask(handler, helper)
            }, helper.getTimeUntilOff())
        }
    }
}
