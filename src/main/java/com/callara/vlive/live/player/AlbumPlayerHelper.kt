/*
 * Watches playback stalls for a single live player and asks the app to replay when they last too
 * long. Player callbacks (onPrepareStart/End, onBufferingStart/End, onSeek) open and close timed
 * Event records in three sets. A once-per-second timer started by init sums each set and, at the
 * first limit reached, clears all sets and invokes the replay callback. It also fronts a proxy
 * that rewrites play URLs and a preloader, and installs a cache filename rule for live M3U8
 * playlists. init must run before any stall can trigger a replay, and setReplayCallback must be
 * set for the replay to reach anyone.
 */
package com.callara.vlive.live.player

import android.content.Context
import android.net.Uri
import android.os.RemoteException
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.L
import com.xyz.library.proxy.M3u8ProxyManager
import com.xyz.library.proxy.ProxyUrl
import com.xyz.module.connchecker.HostConnectivityManager
import com.xyz.module.playproxy.ProxyServiceHelper
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.max

object AlbumPlayerHelper {
    /**
     * Limits in milliseconds, compared by the timer with >=; prepare is checked first, then
     * buffer, then seek.
     */
    private const val BUFFER_LIMIT = 5000L
    private const val SEEK_LIMIT = 8000L
    private const val PREPARE_LIMIT = 8000L
    /**
     * LinkedHashSet keeps insertion order, which singleSum and endLastEvent rely on; Event has no
     * equals override, so each new event is kept even if its fields match another.
     */
    private val bufferEvents by lazy { LinkedHashSet<Event>() }
    private val prepareEvents by lazy { LinkedHashSet<Event>() }
    private val seekEvents by lazy { LinkedHashSet<Event>() }
    /**
     * Receives whether a replay is requested and the reason arguments, e.g. true with ("buffer",
     * 5500L).
     */
    private var replayCallback: ((Boolean, Array<out Any>) -> Unit)? = null
    private var timerDisposable: Disposable? = null
    /**
     * Original URL and proxied URL from the latest agent call.
     */
    private var urlPair: Pair<String, String>? = null
    private val mProxy: ProxyServiceHelper.Proxy by lazy {
        ProxyServiceHelper.createProxy("live_play")
    }
    private var enabled = false
    private val mPreloader: ProxyServiceHelper.Preloader by lazy {
        ProxyServiceHelper.createPreloader("live_preload")
    }
    // Drops expired events from the set, then sums the durations of the remaining ones
    private val cumulativeSum: (MutableSet<Event>) -> Long = { set ->
        val expired = mutableListOf<Event>()
        val iterator = set.iterator()
        while (iterator.hasNext()) {
            val event = iterator.next()
            if (event.isExpired()) {
                iterator.remove()
                expired.add(event)
            }
        }
        var sum = 0
        set.forEach { sum += it.getDuration().toInt() }
        sum.toLong()
    }
    /**
     * Only the first-inserted event counts, and expired ones are not removed here; an empty set
     * gives 0.
     */
    private val singleSum: (Set<Event>) -> Long = { it.firstOrNull()?.getDuration() ?: 0 }
    /**
     * Events are cleared before the callback, so sums read inside it are 0 and the next limit is
     * measured from scratch.
     */
    private fun notifyReplay(invokeReplay: Boolean, vararg args: Any) {
        L.info("Replay >>> proxy: ${isProxyRunning()}, ${args.joinToString()}")
        clearEvents()
        replayCallback?.invoke(invokeReplay, args)
    }
    private var seeking = false
    /**
     * Set only when seeking is marked true, so the 8-second window starts at onSeek and is pushed
     * forward by each onBufferingStart during a seek.
     */
    private var lastSeekTime = 0L
    private fun setSeeking(seeking: Boolean) {
        this.seeking = seeking
        if (seeking) lastSeekTime = System.currentTimeMillis()
    }
    // A seek only counts as ongoing for 8 seconds after it was last marked
    private fun isSeeking(): Boolean {
        val now = System.currentTimeMillis()
        return now - lastSeekTime < 8000 && seeking
    }
    /**
     * Ends the last-inserted event in iteration order.
     */
    private fun endLastEvent(events: Set<Event>) {
        events.lastOrNull()?.end()
    }

    private fun startEvent(events: MutableSet<Event>) {
        // The proxy flag is captured at creation and only shown in toString.
        events.add(Event(isProxy = isProxyRunning()).apply { start() })
        if (isProxyRunning() && mProxy.isPlaying()) L.info("Start to check proxy")
    }
    private fun clearEvents() {
        bufferEvents.clear()
        prepareEvents.clear()
        seekEvents.clear()
    }

    fun setProxyEnabled(enabled: Boolean) {
        mProxy.setMuted(enabled)
        if (!enabled) mProxy.stop()
    }

    /**
     * Drops the callback, so a limit hit afterwards still clears events but notifies no one.
     */
    fun reset() {
        replayCallback = null
        mProxy.stop()
        bufferEvents.clear()
        prepareEvents.clear()
        seekEvents.clear()
        if (enabled) setProxyEnabled(false)
    }
    /**
     * urlPair is set only after onGetAgentedUrl returns, so getAgentedUrlPair called from inside
     * the callback still gives the previous pair.
     */
    fun agent(url: String, onGetAgentedUrl: (String) -> Unit) {
        val start = System.currentTimeMillis()
        mProxy.agent(url) { agentedUrl ->
            onGetAgentedUrl(agentedUrl)
            L.info("========================================================================================================")
            L.info("enable     >>> ${isProxyRunning()}")
            L.info("url        >>> $url")
            L.info("agentedUrl >>> $agentedUrl")
            L.info("cost       >>> ${System.currentTimeMillis() - start}")
            L.info("========================================================================================================")
            urlPair = Pair(url, agentedUrl)
        }
    }
    fun setReplayCallback(block: (Boolean, Array<out Any>) -> Unit) {
        replayCallback = block
    }

    fun enableProxy(enable: Boolean) {
        setProxyEnabled(enable)
        // false means the callback is told of the change without a replay being requested.
        notifyReplay(false, "enable_proxy")
    }

    /**
     * skipTime is subtracted from the measured start; the sets here always create events with 0.
     */
    private class Event(private val skipTime: Long = 0, private val isProxy: Boolean = false) {
        private var started: Boolean = false
        private var ended: Boolean = false
        private var startTime = -1L
        private var endTime = -1L
        private val endTimeOrNow
            get() = if (endTime < 0) System.currentTimeMillis() else endTime
        /**
         * Clamps the start to at most 60 seconds ago, so a duration covers only the last minute.
         * Example: started 90 s ago and still open gives 60000 ms.
         */
        private val effectiveStart: Long
            get() {
                val now = System.currentTimeMillis()
                return if (now - startTime > 60 * 1000) {
                    now - 60 * 1000
                } else {
                    startTime
                }
            }
        fun isStarted() = started
        fun isEnded() = ended
        /**
         * An open event uses now as its end, so it never expires; a closed one expires 60 s after
         * it ended.
         */
        fun isExpired() = System.currentTimeMillis() - endTimeOrNow > 60 * 1000
        fun start() {
            startTime = System.currentTimeMillis()
            started = true
        }
        fun end() {
            endTime = System.currentTimeMillis()
            ended = true
        }
        /**
         * Example: started at 1000, ended at 4000, skip 0 gives 3000. Unstarted events count 0 and
         * negatives are clamped to 0.
         */
        fun getDuration() = when {
            isStarted() && isEnded() -> max(endTimeOrNow - (effectiveStart + skipTime), 0L)
            isStarted() -> max(System.currentTimeMillis() - (effectiveStart + skipTime), 0L)
            else -> 0L
        }
        override fun toString(): String {
            return "BufferEvent[hash:${Integer.toHexString(hashCode())}, start: ${effectiveStart}(${started}), end: $endTimeOrNow(${ended}), skip: $skipTime, duration: ${getDuration()}, isExpired: ${isExpired()}, proxy: $isProxy]"
        }
    }

    fun getBufferSum(): Long {
        // Example without proxy: two live buffer events of 3000 and 2500 ms sum to 5500, past
        // BUFFER_LIMIT. With it, only the first event counts.
        return if (!isProxyRunning()) cumulativeSum(bufferEvents) else singleSum(bufferEvents)
    }

    fun getPrepareSum(): Long {
        return singleSum(prepareEvents)
    }

    fun getSeekSum(): Long {
        return singleSum(seekEvents)
    }

    fun getProxyAddress(): String {
        return mProxy.getPlayerInfo()
    }

    fun init(context: Context) {
        ProxyServiceHelper.init(context)
        M3u8ProxyManager.setFilenameBuilder(object : ProxyUrl.FilenameBuilder {
            override fun buildFilename(url: String, type: ProxyUrl.Type): String {
                // Live M3U8 files are keyed on the path plus starttime and endtime. URLs that
                // differ only in other parts share one cache file. A missing parameter adds
                // "null".
                if (type != ProxyUrl.Type.M3U8 || !url.contains("live")) return ProxyUrl.FilenameBuilder.Default.buildFilename(url, type)
                val uri = Uri.parse(url)
                // Opaque URIs have no query to read, so they fall back to the default name.
                if (!uri.isHierarchical) {
                    return ProxyUrl.FilenameBuilder.Default.buildFilename(url, type)
                }
                val path = uri.getPath()
                val startTime = uri.getQueryParameter("starttime")
                val endTime = uri.getQueryParameter("endtime")
                return EncodeUtil.md5Encode32(path + startTime + endTime) + "_" + type.name.lowercase(Locale.getDefault())
            }
        })
        // Polls every second; the subscription is kept in timerDisposable, and each tick requests
        // at most one replay since the when stops at the first match.
        timerDisposable = Flowable.interval(1, TimeUnit.SECONDS)
                .compose(RxHelper.defaultSchedulers())
                .subscribe {
                    val bufferSum = getBufferSum()
                    val seekSum = getSeekSum()
                    val prepareSum = getPrepareSum()
                    // No logging or checks while every sum is 0.
                    if (max(bufferSum, max(seekSum, prepareSum)) > 0) {
                        L.debug("""
                                Sum in last 60s >>> bufferSum: $bufferSum/$BUFFER_LIMIT, seekSum: $seekSum/$SEEK_LIMIT, prepareSum: $prepareSum/$PREPARE_LIMIT
                            """.trimIndent())
                        when {
                            prepareSum >= PREPARE_LIMIT -> notifyReplay(true, "prepare", prepareSum)
                            bufferSum >= BUFFER_LIMIT -> notifyReplay(true, "buffer", bufferSum)
                            seekSum >= SEEK_LIMIT -> notifyReplay(true, "seek", seekSum)
                        }
                    }
                }
    }

    fun isProxyRunning(): Boolean {
        return mProxy.isBuffering()
    }

    fun getAgentedUrlPair(): Pair<String, String>? {
        return urlPair
    }

    fun onBufferingEnd() {
        val seek = isSeeking()
        val buffStr: String
        // Seek stalls are discarded rather than ended, so the seek sum only measures the stall in
        // progress; plain buffering events are ended and kept for the 60-second window.
        if (seek) {
            setSeeking(false)
            buffStr = "seekSum: ${getSeekSum()}"
            seekEvents.clear()
        } else {
            endLastEvent(bufferEvents)
            buffStr = "seekSum: 0"
        }
        L.debug("On buffering end >>> bufferSum: ${getBufferSum()}, $buffStr, seek: $seek")
    }

    fun onBufferingStart() {
        val seek = isSeeking()
        if (seek) {
            // Extends the seek window so a long seek stall keeps being counted as seek, not
            // buffer.
            lastSeekTime = System.currentTimeMillis()
            startEvent(seekEvents)
        } else {
            startEvent(bufferEvents)
        }
        L.debug("On buffering start >>> bufferSum: ${getBufferSum()}, seekSum: ${getSeekSum()}, seek: $seek")
    }

    fun onPrepareEnd() {
        L.debug("On prepare end >>> prepareSum: ${getPrepareSum()}")
        // Prepare time only counts while preparing; a finished prepare cannot trigger a replay.
        prepareEvents.clear()
        HostConnectivityManager.addCheckWithDurations(mProxy.getVersion(), 43200000L, 600000L, state = 1, refresh = true)
    }

    fun onPrepareStart() {
        L.debug("On prepare start")
        startEvent(prepareEvents)
    }

    fun onSeek() {
        // Drops earlier stalls so buffering caused by the seek starts from an empty buffer sum.
        bufferEvents.clear()
        seekEvents.clear()
        L.debug("On seek")
        setSeeking(true)
    }

    @Throws(RemoteException::class)
    fun preload(url: String, offset: Long, length: Int) {
        // Stops any running preload before starting the next one.
        mPreloader.stop()
        mPreloader.preload(url, offset, length)
    }
}
