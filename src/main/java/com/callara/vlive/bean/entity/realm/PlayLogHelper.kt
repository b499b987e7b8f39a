/*
 * Collects playback diagnostics for one live-channel session at a time and reports derived
 * durations through ReporterUtils. newLog opens a PlayLog and sets trackStartTime. The track and
 * calcu* methods then append timestamped Track events and record buffer, error, timeout and sleep
 * durations in maps keyed by the millisecond they were recorded. commit turns what falls in the
 * window from trackStartTime up to currentTime into a summary report and calls clean, which prunes
 * that window two seconds later. Most work is posted to one background HandlerThread so it runs in
 * call order, while the OnThread methods and calcuBufferTime run on the caller's thread.
 */
package com.callara.vlive.bean.entity.realm

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import com.callara.vlive.TvLiveModule
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.utils.NetStateUtils
import com.callara.vlive.utils.collector.ICollector
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.L
import com.xyz.module.auth.AuthModule
import com.xyz.module.tvbus.ReporterUtils
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.ConcurrentModificationException
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

@SuppressLint("SimpleDateFormat")
object PlayLogHelper {

    /**
     * Current session log, replaced by each newLog. While it is null, the mark and setter methods
     * change nothing, because syncLog ignores a null log.
     */
    private var logInstance: PlayLog? = null
    /**
     * A single looper thread runs posted blocks one at a time in posting order, so a newLog posted
     * before commit is always handled first. The thread is started when the object is first used.
     */
    private val handler: Handler = Handler(HandlerThread("realm_opt_thread").apply { start() }.looper)
    /**
     * Events from every session stay here until clean prunes them. The synchronized wrapper makes
     * single calls atomic, but iterating (lastOrNull, listIterator) needs synchronized(trackList),
     * which the posted blocks take.
     */
    var trackList = Collections.synchronizedList(ArrayList<Track>())

    /**
     * Keys are event times in milliseconds. Two entries recorded in the same millisecond overwrite
     * each other, as in the other duration maps.
     */
    var trackErrorMap = ConcurrentHashMap<Long, Long>()      //loading,错误阶段的耗时

    var trackTimeOut = ConcurrentHashMap<Long, Long>()       //loading,超时阶段的耗时

    var trackBuffer = ConcurrentHashMap<Long, Long>()      //buffing阶段的耗时
    var trackSleep = ConcurrentHashMap<Long, Long>()      //休眠阶段的耗时

    /**
     * Assigned when newLog's posted block runs, not when newLog is called. It is the lower bound
     * of the window used by commit, clean and the calcu* lookups.
     */
    var trackStartTime = 0L //记录每次进入直播页面的时间戳


    /**
     * Fills account, app, device, network and location fields into the log and stamps lastEdit
     * with the current time. When no login result exists, userId becomes "-1", token "" and
     * expired -1. state falls back to STATE_IDLE only when empty, and appVer and appPackage are
     * looked up only while empty. A null log makes the whole call a no-op.
     */
    internal fun syncLog(context: Context?, log: PlayLog?) {
        log?.apply {
            this.userId = AuthModule.loginResult?.userId?.toString() ?: "-1"
            this.token = AuthModule.loginResult?.ezToken ?: ""
            this.expired = AuthModule.loginResult?.expireTime ?: -1
            this.state = if (TextUtils.isEmpty(state)) STATE_IDLE else state
            this.appVer =
                    if (TextUtils.isEmpty(appVer))
                        context?.packageManager?.getPackageInfo(context.packageName, 0)?.versionName
                    else appVer
            this.appPackage =
                    if (TextUtils.isEmpty(appPackage)) context?.packageName else appPackage
            try {
                // With a null context the previous network value is kept. If the check throws, the
                // value is also left unchanged.
                this.network = context?.let {
                    if (NetStateUtils.isEthernet(it))
                        "ethernet"
                    else if (NetStateUtils.isWifi(it))
                        "wifi"
                    else
                        "none"
                } ?: network
            } catch (e: Exception) {
                e.printStackTrace()
            }
            this.mac = DeviceUtil.getMacAddress()
            this.sn = DeviceUtil.getDeviceSn(context)
            this.device = SvcHelper.getDeviceInfo()
            this.locale = Locale.getDefault().toString()
            this.romVer = SvcHelper.getBuildInfo()
            // When getIpApiBean() returns null, all four location fields become null.
            this.ip = TvLiveModule.getIpApiBean()?.query
            this.city = TvLiveModule.getIpApiBean()?.city
            this.country = TvLiveModule.getIpApiBean()?.country
            this.region = TvLiveModule.getIpApiBean()?.region

            this.lastEdit = System.currentTimeMillis()
            this.lastEditString = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(lastEdit!!))
            this.channel = this.channel
            this.channelNo = this.channelNo
            this.url = this.url
            this.player = this.player
            this.renderer = this.renderer
            this.scaleMode = this.scaleMode
            this.ratioMode = this.ratioMode

            this.feedback = this.feedback
            this.whenStart = this.whenStart
            this.whenEnd = this.whenEnd
            this.tracks = this.tracks
        }
    }

    /**
     * Hashing the channel description together with the current time gives each session a distinct
     * id, even for repeated plays of the same channel. For an XyzProgram the number is taken from
     * its owner, so a program logs under its channel's number.
     */
    fun newLog(context: Context, xyzChannel: XyzChannel) {
        handler.post {
            trackStartTime = System.currentTimeMillis()
            L.log("trackStartTime is " + trackStartTime)
            L.dump(xyzChannel)
            logInstance = PlayLog().apply {
                this.id = EncodeUtil.md5Encode32(ICollector.describeChannel(xyzChannel) + System.currentTimeMillis().toString())
                this.channel = ICollector.describeChannel(xyzChannel)
                this.channelNo = if (xyzChannel is XyzProgram) xyzChannel.owner?.tvNo else xyzChannel.tvNo
                this.type = xyzChannel.type
                syncLog(context, this)
            }
        }
    }

    /**
     * Builds the end-of-session report from the current PlayLog and the duration maps, then
     * schedules clean. Any exception is printed and the rest of the commit is skipped.
     */
    fun commit(context: Context) {
        handler.post {
            try {

                // Exclusive upper bound of this commit's window. clean reads it as well.
                currentTime = System.currentTimeMillis()

                L.log("currentTime is " + currentTime)

                val playLog = logInstance

                if (playLog == null)
                    return@post


                // find returns the earliest matching event of this channel. The what==5 lookup is
                // bounded only by currentTime, while the what==14 and what==6 lookups must fall
                // inside the window. Missing events default to currentTime, currentTime and the
                // end time respectively.
                L.log("playLog.channelNo is " + playLog.channelNo)

                //拿到播放器可以播放的时间戳

                val playerInitTime = playLog.tracks.find {
                    it.what == 5 && it._when <= currentTime && it.channelNo == playLog.channelNo
                }?._when ?: currentTime
                //拿到播放器结束播放的时间戳

                val playerEndTime = playLog.tracks.find {
                    it.what == 14
                            && trackStartTime <= it._when
                            && currentTime > it._when
                            && it.channelNo == playLog.channelNo
                }?._when ?: currentTime
                //拿到播放器开始播放的时间戳

                val playerStartTime =

                    playLog.tracks.find {
                        it.what == 6
                                && trackStartTime <= it._when
                                && currentTime > it._when
                                && it.channelNo == playLog.channelNo
                    }?._when ?: playerEndTime

                // Equal values usually mean no what==6 event was found. Example: init 1000, no
                // start event, end 5000 gives start 5000, so "channelNo|4000" is reported as a
                // skip.
                if (playerEndTime == playerStartTime) {
                    ReporterUtils.reportSkip(
                        context.applicationContext,
                        playLog.type,
                        playerStartTime,
                        "${playLog.channelNo}|${playerStartTime - playerInitTime}",
                        ""
                    )

                }

                L.log("playerInitTime is ${playerInitTime}")

                L.log("playerEndTime is ${playerEndTime}")

                L.log("playerStartTime is ${playerStartTime}")

                L.log("trackBuffer = ${trackBuffer}")
                L.log("trackErrorMap = ${trackErrorMap}")
                L.log("trackSleep = ${trackSleep}")
                L.log("trackTimeOut = ${trackTimeOut}")

                val sBuilder = StringBuilder()

                // Counts every entry in all four maps, including entries outside the window.
                val size = trackBuffer.size + trackErrorMap.size + trackSleep.size + trackTimeOut.size

                var temTotalTime = 0L
                var timeOutTime = 0L
                var bufferTime = 0L
                var errorTime = 0L
                var sleepTime = 0L


                // Entries are appended in the order timeout, buffer, error, sleep. Example: a
                // buffer of 800 ms recorded at 5000 adds "5000|800;" and 800 to bufferTime.
                trackTimeOut.filter {
                    trackStartTime <= it.key
                            && currentTime > it.key
                }.map {
                    sBuilder.append("${it.key}|${it.value};")
                    timeOutTime += it.value
                }

                trackBuffer.filter {
                    trackStartTime <= it.key
                            && currentTime > it.key
                }.map {
                    sBuilder.append("${it.key}|${it.value};")
                    bufferTime += it.value
                }

                trackErrorMap.filter {
                    trackStartTime <= it.key
                            && currentTime > it.key
                }.map {
                    sBuilder.append("${it.key}|${it.value};")
                    errorTime += it.value
                }

                trackSleep.filter {
                    trackStartTime <= it.key
                            && currentTime > it.key
                }.map {
                    sBuilder.append("${it.key}|${it.value};")
                    sleepTime += it.value
                }
                temTotalTime = timeOutTime + bufferTime + errorTime + sleepTime


                val str = sBuilder.toString()

                L.log(str)
                L.log("bufferTime = ${bufferTime}   errorTime=${errorTime}  sleepTime=${sleepTime}  timeOutTime=${timeOutTime}")
                if (context != null) {

                    // Example: init 1200, start 1700, end 9000 gives the fields 1200|500|7800,
                    // followed by the map count, the summed duration and the host from host().
                    val data =
                        "${ReporterUtils.getReportPrefix()}|${playLog.channelNo}|$playerInitTime|${playerStartTime - playerInitTime}|${playerEndTime - playerInitTime}|${size}|${temTotalTime}|${playLog.host}"
                    L.log("data = $data")
                    ReporterUtils.reportTyped(
                        context.applicationContext,
                        playLog.type,
                        System.currentTimeMillis(),
                        data,
                        sBuilder.toString()
                    )
                }
                try {
                    // The report is already sent at this point, so a failure in clean only skips
                    // pruning.
                    clean()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Must run with trackList locked on the handler thread, as calcuStarted arranges. lastOrNull
     * scans from the end, dumping each visited track, to find the latest what==5 event of this
     * channel after trackStartTime. A what==6 track is always recorded. The delay is reported only
     * when a what==5 event was found. A ConcurrentModificationException ends the call silently.
     */
    fun calcustartedOnThread(context: Context,channel : XyzChannel  ){
        try {


        var time = trackList.lastOrNull {
            it?.let { track -> L.dump(track) }
            it?.what == 5
                    && it._when > trackStartTime
                    && it.channelNo == channel.tvNo
        }
        val currentTimeMillis = System.currentTimeMillis()
        // Example: a what==5 event at 3000 and this call at 4200 report "tvNo|1200".
        val what = PlayLogHelper.trackOnThread(context,"开始播放", 6,currentTimeMillis,channel.tvNo)

        if (what!=null&&time!=null){
            L.log("${what.toString() } - $time"+"  = ${what._when - time._when}")
            ReporterUtils.reportSkip(context.applicationContext, channel.type,currentTimeMillis, "${channel.tvNo}|${what._when - time._when}", "")
        }
        }catch (e : ConcurrentModificationException){
        }
    }


    /**
     * Posts calcustartedOnThread and holds the trackList lock for the whole measurement.
     */
    fun calcuStarted(context: Context,channel : XyzChannel  ){
        handler.post {
            synchronized(trackList){
                calcustartedOnThread(context, channel)
            }
        }
    }

    /**
     * Labels a load timeout by its type, with unknown types treated like 0. It then records a
     * what==15 track and measures the gap from the track directly before it in trackList, whatever
     * that track's channel or kind.
     */
    fun calcuLoadTimeOut(context: Context,channel : XyzChannel,timeOutType : Int){
        handler.post {
            synchronized(trackList){

                var what = when(timeOutType){
                    0->{" (E)"}
                    1->{" (PTO)"}
                    2->{" (PSTO)"}
                    3->{" (BTO)"}
                    4->{" (LISTO)"}
                    else -> " (E)"
                }

                val last_time_out = trackOnThread(context, what, 15, channel.tvNo)

                L.log("last_time_out is " + last_time_out)


                val current = System.currentTimeMillis()

                // The just-added timeout track is located by equality. If it is the first element,
                // it is compared with itself and the gap is 0.
                var indexTimeOut = trackList.indexOf(last_time_out)
                var indexLast = if (indexTimeOut>=1)indexTimeOut-1 else indexTimeOut
                L.log("indexTimeOut = ${indexTimeOut}")
                L.log("indexLast = ${indexLast}")

                val last = trackList[indexLast]

                if (last_time_out != null && last != null){
                    L.log("last_time_out is ${last_time_out}")
                    L.log("lastTrack is ${last}")
                    L.log("${last_time_out._when - last._when}")
                    L.log("${channel.tvNo+"|"+last_time_out._when+"|"+(last_time_out._when - last._when)}")

                    ReporterUtils.reportError(context,channel.type,last_time_out._when, "${channel.tvNo+"|"+last_time_out._when+"|"+(last_time_out._when - last._when)}", what)
                    // Example: a previous track at 3000 and a timeout at 18000 store 15000 under
                    // key 18000.
                    trackTimeOut[last_time_out._when] = last_time_out._when - last._when

                }
            }

        }
    }

    /**
     * Prunes what the last commit covered. Both bounds are copied now, because newLog or commit
     * may change the shared fields before the delayed block runs.
     */
    fun clean() {

        L.dump(trackList)
        L.dump(trackErrorMap)
        L.dump(trackBuffer)
        L.dump(trackTimeOut)
        L.dump(trackSleep)
        val localTrackStartTime = trackStartTime
        val localTrackCurrentTime = currentTime


        L.log("localTrackStartTime is " + localTrackStartTime)
        L.log("current is " + currentTime)
        // The bounds here include currentTime, while commit excluded it, so an entry at exactly
        // that millisecond is removed without having been summed.
        handler.postDelayed({
            synchronized(trackList){

                // filter returns a new map, so removing keys from the live map while walking that
                // copy raises no concurrent change.
                trackErrorMap.filter {
                    localTrackStartTime <= it.key
                            && localTrackCurrentTime >= it.key

                }

                    .map { item ->
                        trackErrorMap.remove(item.key)
                    }

                trackBuffer.filter {
                    localTrackStartTime <= it.key
                            && localTrackCurrentTime >= it.key

                }
                    .map { item ->
                        trackBuffer.remove(item.key)
                    }

                trackTimeOut.filter {
                    localTrackStartTime <= it.key
                            && localTrackCurrentTime >= it.key
                }

                    .map { item ->
                        trackTimeOut.remove(item.key)
                    }

                trackSleep.filter {
                    localTrackStartTime <= it.key
                            && localTrackCurrentTime >= it.key
                }

                    .map { item ->
                        trackSleep.remove(item.key)
                    }



                // Removal goes through the iterator while the lock is held. The channel is
                // compared with logInstance as it is when this runs, which may already be a later
                // session.
                val iterator = trackList.listIterator()
                while (iterator.hasNext()) {
                    val next = iterator.next()

                    // Only tracks outside the committed range that belong to the current channel are kept
                    if ((localTrackStartTime <= next._when
                                && localTrackCurrentTime >= next._when)
                        || next.channelNo != logInstance?.channelNo
                    ) {
                        iterator.remove()
                    }
                }
                L.log("trackList >>> ${trackList}")
                L.log("trackErrorMap >>> ${trackErrorMap}")
                L.log("trackBuffer >>> ${trackBuffer}")
                L.log("trackTimeOut >>> ${trackTimeOut}")
                L.log("trackSleep >>> ${trackSleep}")
            }
        }, 2000)
    }


    /**
     * Stamps the session start time and its formatted text on the handler thread.
     */
    fun markStart(context: Context?) {
        handler.post {
            logInstance?.apply {
                val start = System.currentTimeMillis()
                whenStart = start
                whenStartString = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(start))
            }.also {
                syncLog(context, it)
            }
        }
    }

    /**
     * Stamps the session end time and its formatted text, mirroring markStart.
     */
    fun markEnd(context: Context?) {
        handler.post {
            logInstance?.apply {
                val end = System.currentTimeMillis()
                whenEnd = end
                whenEndString = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(end))
            }.also {
                syncLog(context, it)
            }
        }
    }

    /**
     * An empty state is turned into STATE_IDLE by the following syncLog.
     */
    fun markState(context: Context, state: String) {
        handler.post {
            logInstance?.apply {
                this.state = state
            }.also {
                syncLog(context, it)
            }
        }
    }

    fun url(context: Context, url: String) {
        handler.post {
            logInstance?.apply {
                this.url = if (url.startsWith("http", true) && url.indexOf("?", 0, true) > 0) {
                    val start = url.indexOf("?")
                    url.substring(0, start)
                } else url
            }.also {
                syncLog(context, it)
            }
        }
    }

    fun host(context: Context, url: String) {
        handler.post {
            logInstance?.apply {
                this.host = if (url.startsWith("http", true)) {
                    val compile = Pattern.compile("(?<=//|)(((\\w)+\\.)+\\w+)", Pattern.CASE_INSENSITIVE)
                    val matcher = compile.matcher(url)
                    if (matcher.find()) {
                        val set = matcher.group()
                        set.split(".").first()
                    } else ""
                } else {
                    if (url.startsWith("tvbus", false)) {
                        url.replace("tvbus://", "")
                    } else ""
                }
            }.also {
                syncLog(context, it)
            }
        }
    }

    /**
     * Each call appends, so repeated feedback accumulates in the log.
     */
    fun feedback(context: Context, feedback: String) {
        handler.post {
            logInstance?.apply {
                this.feedback!!.add(feedback)
            }.also {
                syncLog(context, it)
            }
        }
    }

    fun player(context: Context, player: String) {
        handler.post {
            logInstance?.apply {
                this.player = player
            }.also {
                syncLog(context, it)
            }
        }
    }

    fun renderer(context: Context, renderer: String) {
        handler.post {
            logInstance?.apply {
                this.renderer = renderer
            }.also {
                syncLog(context, it)
            }
        }
    }

    fun scaleMode(context: Context, scaleMode: Int) {
        handler.post {
            logInstance?.apply {
                // Codes 0–3 map to fixed labels, and any other value is logged as "unknown".
                // ratioMode works the same way.
                this.scaleMode = when (scaleMode) {
                    0 -> "scale_original"
                    1 -> "scale_fix"
                    2 -> "scale_stretch"
                    3 -> "scale_fill"
                    else -> "unknown"
                }
            }.also {
                syncLog(context, it)
            }
        }
    }

    fun ratioMode(context: Context, ratioMode: Int) {
        handler.post {
            logInstance?.apply {
                this.ratioMode = when (ratioMode) {
                    0 -> "ratio_original"
                    1 -> "ratio_4x3"
                    2 -> "ratio_16x9"
                    3 -> "ratio_21x9"
                    else -> "unknown"
                }
            }.also {
                syncLog(context, it)
            }
        }
    }


    /**
     * Set by commit as the end of its window and read by clean.
     */
    var currentTime = 0L
    var tvNo : String = ""

    /**
     * Builds the Track and returns it at once, but adding it to the session log and to trackList
     * is posted. Right after return, the track is not yet in trackList.
     */
    fun track(context: Context?, des: String, what: Int, t: Long, channelNo: String = ""): Track {
        val track = Track().apply {
            this.whenString = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(t))
            this._when = t
            this.des = des
            this.what = what
            this.channelNo = channelNo

        }
        handler.post {
            synchronized(trackList){
                logInstance?.apply {
                    this.tracks.add(track)
                }.also {
                    syncLog(context, it)
                }
                trackList.add(track)
            }
        }
        return track
    }

    /**
     * Adds the track immediately on the caller's thread without taking the lock itself. The posted
     * calcu* blocks that call it already hold the lock. If adding throws, the track is still
     * returned but may be missing from the lists.
     */
    fun trackOnThread(context: Context?, des: String, what: Int, t: Long, channelNo: String): Track {
        L.log("des is ${des}")
        val track = Track().apply {
            this.whenString = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(t))
            this._when = t
            this.des = des
            this.what = what
            this.channelNo = channelNo

        }
        try{
            logInstance?.apply {
                this.tracks.add(track)
            }.also {
                syncLog(context, it)
            }
            trackList.add(track)
        }catch (e : Exception){
            e.printStackTrace()
        }
        return track
    }

    fun trackOnThread(context: Context?, des: String, what: Int, channelNo: String): Track {
        return trackOnThread(context, des, what, System.currentTimeMillis(), channelNo)
    }

    fun track(context: Context?, des: String, what: Int, channelNo: String): Track {
        return track(context, des, what, System.currentTimeMillis(), channelNo)
    }

    /**
     * Adds only to the session log and not to trackList. The track is therefore seen by commit's
     * lookups but not by the calcu* lookups or by clean's pruning.
     */
    fun track(context: Context?, track: Track) {
        handler.post {
            logInstance?.apply {
                this.tracks.add(track)
            }.also {
                syncLog(context, it)
            }
        }
    }

    /**
     * Keys the sleep duration by the time of this call, not by when the sleep began, and reports
     * it as "tvNo|sleepTime".
     */
    fun calcusleepTime(context: Context,channel : XyzChannel  ,sleepTime :Long ){
        handler.post {
            synchronized(trackList){
                L.trace()
                val time = System.currentTimeMillis()
                trackSleep[time] = sleepTime
                ReporterUtils.reportAbort(context, channel.type,time,"${channel.tvNo}|${sleepTime}")

            }
        }
    }

    /**
     * Runs on the caller's thread without the trackList lock. A ConcurrentModificationException
     * from a concurrent change is caught and printed, which drops this measurement.
     */
    fun calcuBufferTime(context : Context,channel: XyzChannel,startBufferTime : Long,bufferEndTime : Long,isCustom : Boolean = false){
        //当前buffer的位置
        try{
            // Without an explicit start, buffering is taken to begin at the latest what==12 track.
            // Example: a what==12 track at 4000 and an end at 6500 give 2500.
            val endTime = if (startBufferTime <= 0L) {
                trackList?.lastOrNull {
                    it?.what == 12
                }?._when ?: bufferEndTime
            } else {
                startBufferTime
            }
            var timeInterval = bufferEndTime - endTime

            L.log(" endBufferTime - localStartBufferTime= $timeInterval localStartBufferTime $endTime  startBufferTime $startBufferTime  endBufferTime $bufferEndTime iscustom $isCustom")

            // A zero gap means no explicit start and no what==12 track. In that case nothing is
            // tracked, stored or reported.
            if (timeInterval == 0L){
                L.log("endBufferTime - localStartBufferTime==0L")
                return

            }
            L.trace()
            PlayLogHelper.trackOnThread(context,"缓冲完毕",13,bufferEndTime,channel.tvNo)
            trackBuffer[bufferEndTime] = timeInterval
            ReporterUtils.reportPlay(context,channel.type,endTime
                , "${channel.tvNo+"|"+endTime+"|"+(timeInterval)}"
            )

            // Starts a new buffering span at this end time, so a following call without a start
            // measures from here. The add is posted.
            if (isCustom){
                PlayLogHelper.track(context, "开始缓冲",12,bufferEndTime,channel.tvNo)
            }
        }catch (e : ConcurrentModificationException){
            e.printStackTrace()
        }
    }

    /**
     * Records a what==-1 error track and measures from the latest what==10 event of this channel
     * after trackStartTime. The report and the trackErrorMap entry happen only when such an event
     * exists.
     */
    fun calcuMediaErrorTime(context: Context,xyzChannel: XyzChannel ,errorInfo : String){
        handler.post {
            synchronized(trackList){
                L.trace()
                val errorTime = trackOnThread(context.applicationContext,"发生错误", -1,xyzChannel.tvNo)
                // The scan runs from the end, so the just-added error track is visited first, but
                // it never matches what==10.
                val lastTrack = trackList.lastOrNull {
                    it?.let { track -> L.dump(track) }
                    it?.what == 10
                            && it._when >trackStartTime
                            && it.channelNo == xyzChannel.tvNo
                }


                // Example: a what==10 event at 2000 and an error at 5000 store 3000 under key
                // 5000.
                if (!(errorTime==null||lastTrack==null)){
                    L.log("${errorTime._when - lastTrack!!._when}")
                    ReporterUtils.reportQuery(context,xyzChannel.type,errorTime._when, "${xyzChannel.tvNo+"|"+errorTime._when+"|"+(errorTime._when - lastTrack!!._when)}","${errorInfo}")
                    trackErrorMap[errorTime._when] = errorTime._when - lastTrack!!._when

                }
            }


        }
    }

    /**
     * Same measurement as calcuMediaErrorTime, but it records what==-2 and sends the error id,
     * extra and url as detail. Both methods share trackErrorMap.
     */
    fun calcuTvBusError(context: Context, xyzChannel: XyzChannel, errorId: Int, extra: Int,url: String = ""){
        handler.post {
            L.trace()
            synchronized(trackList){
                val errorTime = trackOnThread(context,"TvBus发生错误[${errorId}]-${extra}", -2,xyzChannel.tvNo)

                val lastTrack = trackList.lastOrNull {
                    it?.let { track -> L.dump(track) }
                    it?.what == 10
                            && it._when >trackStartTime
                            && it.channelNo == xyzChannel.tvNo
                }

                if (!(errorTime==null||lastTrack==null)){
                    L.log("${errorTime._when - lastTrack!!._when}")
                    ReporterUtils.reportSeek(context,xyzChannel.type,errorTime._when, "${xyzChannel.tvNo+"|"+errorTime._when+"|"+(errorTime._when - lastTrack!!._when)}","${errorId}|"+"${extra}|"+"${url}")
                    trackErrorMap[errorTime._when] = errorTime._when - lastTrack!!._when

                }
            }

        }

    }


    /**
     * Values for PlayLog.state, with STATE_IDLE being the default that syncLog applies.
     */
    const val STATE_LOADING = "loading"
    const val STATE_PLAYING = "playing"
    const val STATE_BUFFERING = "buffering"
    const val STATE_IDLE = "idle"
    const val STATE_FINISH = "finish"

    @Retention(AnnotationRetention.SOURCE)
    annotation class LogState


}
