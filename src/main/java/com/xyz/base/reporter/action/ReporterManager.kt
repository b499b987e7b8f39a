/*
 * Collects analytics events into a Room database and uploads them to the reporter service, and
 * also sends timed heartbeat and channel reports straight to the server. init must run first,
 * since it sets the context, database, preference store and the shared timestamps that every other
 * method reads; monitor then starts the database-driven upload, the trigger chosen by the upload
 * strategy, and the heartbeat. Events enter through sendEvent and are saved by
 * EventStatisticsManager, and uploadDataToServer sends them in time windows kept in lastUploadTime
 * and currentUploadTime. Heartbeat and channel streams each keep a last/current timestamp pair and
 * an interval in minutes, and a server reply can change that interval and restart its stream.
 */
package com.xyz.base.reporter.action

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import androidx.room.Room
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.reporter.base.Configuration
import com.xyz.base.reporter.command.Constants
import com.xyz.base.reporter.command.UploadStrategy
import com.xyz.base.reporter.data.EventInfoModel
import com.xyz.base.reporter.db.AppDatabase
import com.xyz.base.reporter.listener.BatchDataChangeListener
import com.xyz.base.reporter.listener.SwitchEventObserver
import com.xyz.base.reporter.model.EventInfoEntity
import com.xyz.base.reporter.model.SwitchEvent
import com.xyz.base.reporter.service.TimedService
import com.xyz.base.reporter.utils.TimeUtils
import com.xyz.base.reporter.utils.TimedTaskUtils
import com.xyz.base.service.ServiceProvider
import com.xyz.base.service.reporter.bean.ResultBody
import com.xyz.base.service.svc.RESULT
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.L
import com.xyz.base.utils.PackageUtils
import com.xyz.base.utils.SPUtils
import com.xyz.base.utils.diskcache.EzCache
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

/**
 * The lint suppression covers the Context kept in this singleton's field; init assigns whatever
 * context the Configuration carries.
 */
@SuppressLint("StaticFieldLeak")
object ReporterManager : SwitchEventObserver, BatchDataChangeListener {

    /**
     * Written only under the class lock in onBatchDataChanged; otherwise it is only logged.
     */
    private var batchCount: Int = 0  //当前数据库未上报的数据条数
    /**
     * Assigned in init; buildDeviceKey, postEventEntity and monitor read it, so calling them
     * before init throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Created in init; uploadDataToServer adds both its query and its upload subscriptions here,
     * and nothing in this object clears it.
     */
    private lateinit var disposable: CompositeDisposable
    /**
     * Stays null until init, and most methods read it with !!, so they fail before init.
     */
    var configuration: Configuration? = null
    /**
     * Created only in monitor; before that, the safe calls on it do nothing.
     */
    private var switchEventManager: SwitchEventManager? = null
    /**
     * Null until monitor, so sendEvent returns through its elvis and drops events sent before
     * monitor.
     */
    private var eventStatisticsManager: EventStatisticsManager? = null
    lateinit var appDB: AppDatabase
    private lateinit var mEventInfoModel: EventInfoModel
    /**
     * Holds the periodic upload timer; startTimer disposes the old one before replacing it, so at
     * most one timer from startTimer is live.
     */
    private var timerDisposable: Disposable? = null

    /**
     * Supplies the measured times for heartbeat and channel reports; when none is set, the two
     * wrappers below report zeros.
     */
    private var heardBeatErrorTimeCallBack: HeardBeatErrorTimeCallBack? = null
    fun setErrorTimeCallBack(callBack: HeardBeatErrorTimeCallBack?) {
        this.heardBeatErrorTimeCallBack = callBack
    }

    /**
     * Reorders the arguments for the callback (type goes last); without a callback it emits 0, so
     * the heartbeat reports zero error time.
     */
    private fun getErrorTimeByType(
        type: AppType, eventInfoModel: EventInfoModel, appDatabase: AppDatabase,
        lastTime: Long, currentTime: Long
    ): Flowable<Long> {
        return heardBeatErrorTimeCallBack?.getErrorTimeByType(
            eventInfoModel, appDatabase,
            lastTime, currentTime, type
        )
            ?: Flowable.just(0L)
    }

    /**
     * Same delegation for channel reports; without a callback it emits the pair (0, 0).
     */
    private fun getdataTimeByType(
        type: AppType,
        eventInfoModel: EventInfoModel,
        appDatabase: AppDatabase,
        lastTime: Long,
        currentTime: Long
    ): Flowable<Pair<Int, Int>> {
        return heardBeatErrorTimeCallBack?.getDataTimeByType(
            eventInfoModel, appDatabase,
            lastTime, currentTime, type
        )
            ?: Flowable.just(Pair(0, 0))
    }


    /**
     * Implementers compute figures for the window from lastTime to currentTime in milliseconds;
     * each result is read once per report through flatMap.
     */
    interface HeardBeatErrorTimeCallBack {
        /**
         * In the pair, first is capped at the elapsed seconds before sending and second is sent
         * unchanged.
         */
        fun getDataTimeByType(
            eventInfoModel: EventInfoModel,
            appDatabase: AppDatabase,
            lastTime: Long,
            currentTime: Long,
            type: AppType
        ): Flowable<Pair<Int, Int>>

        /**
         * The value is divided by 1000 before it is compared with elapsed seconds, so callers
         * treat it as milliseconds.
         */
        fun getErrorTimeByType(
            eventInfoModel: EventInfoModel,
            appDatabase: AppDatabase,
            lastTime: Long,
            currentTime: Long,
            type: AppType
        ): Flowable<Long>
    }


    /**
     * Preference store named "Reporter", used to keep lastUPTime across restarts; only this object
     * can replace it.
     */
    internal var spUtils: SPUtils? = null
        private set

    /**
     * Appended to the hashed input of both hashed parts of the device key.
     */
    private val packagePrefix: String
        get() = "example.salt"

    /**
     * Joins four parts with dashes: package name, md5Encode16 of app identifier plus prefix,
     * version code, and md5Encode16 of serial, MAC, Build.TIME, version code and prefix. It is
     * rebuilt on every call, so the key changes after an app update or a new system build.
     */
    private fun buildDeviceKey() = "${context.packageName}-" +
            "${EncodeUtil.md5Encode16(
                (PackageUtils.getAppIdentifier(
                    context,
                    context.packageName
                ) + packagePrefix)
            )}-${PackageUtils.getVersionCode(
                context,
                context.packageName
            )}-${EncodeUtil.md5Encode16(
                (DeviceUtil.getDeviceSn(context) + DeviceUtil.getMacAddress() + Build.TIME + PackageUtils.getVersionCode(
                    context,
                    context.packageName
                ) + packagePrefix)
            )}"


    /**
     * Builds one entity from the current device and app fields and posts it at once, without going
     * through the database; heartbeat and channel reports use it.
     */
    private fun postEventEntity(
        eventTypeId: Int,
        businessDate: String,
        extend: String,
    ): Flowable<RESULT<ResultBody>> {
        val reporterService = ServiceProvider.getReporterService()
        val entity = EventInfoEntity(
            eventTypeId,
            DeviceUtil.getMacAddress(),
            DeviceUtil.getDeviceSn(context),
            System.currentTimeMillis(),
            context.packageName,
            PackageUtils.getVersionName(context, context.packageName),
            Locale.getDefault().language,
            buildDeviceKey(),
            PackageUtils.getVersionCode(context, context.packageName),
            SvcHelper.getDeviceName(),
            SvcHelper.getBuildInfo(),
            businessDate,
            extend
        )
        // The service gets the entity's string form, not the entity, and any quote inside
        // businessDate or extend is removed as well.
        return reporterService.postData(entity.toString().replace("\"", ""))
    }

    /**
     * @param time unit minutes
     */
    private fun startTimer(time: Long = configuration!!.periodTime.toLong()) {
        // Disposing the previous timer first keeps repeated calls from stacking timers.
        timerDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
                L.info("定时器关闭")
            }
        }
        L.info("config!!.periodTime = " + configuration!!.periodTime)
        L.info("定时器启动")
        // The initial delay of 0 uploads at once, then every time minutes; with periodTime 30,
        // passes run at 0, 30, 60 minutes and so on.
        timerDisposable = Flowable.interval(0, time, TimeUnit.MINUTES)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe {
                L.info("定时器启动")
                // An exception thrown in the subscriber would otherwise end the interval, so it is
                // swallowed to keep the timer running.
                try {
                    uploadDataToServer()
                } catch (e: Exception) {
                }
            }
    }

    /**
     * Upper bound of the window being uploaded; set to now at the start of each uploadDataToServer
     * pass.
     */
    var currentUploadTime = 0L
        private set
    /**
     * Lower bound of the upload window; restored from preferences in init and moved forward only
     * after a batch smaller than batchSize uploads.
     */
    var lastUploadTime = 0L
    /**
     * Incremented when an upload pass starts and decremented in its callbacks; the launch and
     * batch triggers skip uploading while it is not zero, but the timer does not check it.
     */
    val uploadingCount = AtomicInteger(0)
    /**
     * Only stores the event; uploading happens later through the strategy triggers. The device key
     * comes from the stored context's package, while the version code uses the packageName passed
     * in.
     */
    fun sendEvent(
        eventTypeId: Int,
        mac: String,
        sn: String,
        triggeringTime: Long,
        packageName: String,
        appversion: String,
        systemLanguage: String,
        businessData: String,
        extend: String,
        silent: Boolean = false,
        isNonScene: Boolean = true,
    ) {
        // saveEvent returning null leaves through the elvis; any exception is printed and
        // swallowed, so callers never see a failure.
        try {
            eventStatisticsManager?.saveEvent(
                eventTypeId,
                mac,
                sn,
                triggeringTime,
                packageName,
                appversion,
                systemLanguage,
                buildDeviceKey(),
                PackageUtils.getVersionCode(context, packageName),
                SvcHelper.getDeviceName(),
                SvcHelper.getBuildInfo(),
                businessData,
                extend,
                silent,
                isNonScene,
            ) ?: return
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends event type 6 stamped with the current time and device identity. The parameter hides
     * the stored context, so package, version and serial come from the caller's context, while the
     * device key built inside sendEvent still uses the stored one.
     */
    fun reportDeviceEvent(
        context: Context,
        businessData: String,
        extend: String,
        silent: Boolean = false,
        isNonScene: Boolean = true,
    ) {
        sendEvent(
            6,
            DeviceUtil.getMacAddress(),
            DeviceUtil.getDeviceSn(context),
            System.currentTimeMillis(),
            context.packageName,
            PackageUtils.getVersionName(context, context.packageName),
            Locale.getDefault().language,
            businessData,
            extend,
            silent,
            isNonScene,
        )
    }

    /**
     * Serializes the whole list with toJsonString into one request; monitor and uploadDataToServer
     * both upload through it.
     */
    private fun uploadEventEntities(eventInfos: List<EventInfoEntity>): Flowable<RESULT<ResultBody>> =
        ServiceProvider.getReporterService().postDataWithPort80(
            eventInfos.toJsonString()
        )

    /**
     * The two channel timestamps bound the window of the next channel report, in milliseconds.
     */
    private var lastChannelTime = 0L
    private var currentChannelTime = 0L
    /**
     * Ticks every time minutes after delay minutes. The filter serves as a per-tick hook, and both
     * callers return true, so every tick passes on.
     */
    private fun createInterval(
        delay: Long,
        time: Long,
        appType: AppType,
        function: (AppType) -> Boolean
    ): Flowable<Long> {
        return Flowable.interval(delay, time, TimeUnit.MINUTES)
            .filter {
                function.invoke(appType)
            }
    }

    /**
     * Each tick moves the window (last takes current, current becomes now) and then sends one
     * channel report. getDataTimeAndSend sets current to now again, a few milliseconds later.
     */
    private fun createChannelRes(
        delay: Long,
        time: Long,
        type: AppType,
        channelNoOrAlbumNo: String
    )
            : Flowable<RESULT<ResultBody>> {

        return createInterval(delay, time, type, {
            lastChannelTime = currentChannelTime
            currentChannelTime = System.currentTimeMillis()
            L.debug("lastchTime is $lastChannelTime")
            L.debug("currentchTime is $currentChannelTime")
            L.debug("delay is $delay")
            L.debug("time is $time")
            true
        })
            .flatMap {
                getDataTimeAndSend(type, channelNoOrAlbumNo)
            }
    }

    var channelDisposable: Disposable? = null
    /**
     * The delay and rate arguments are only logged; the real period, in minutes, is
     * channelInterval, or retryCount while that is 0. The first report comes one full interval
     * after the start.
     */
    @SuppressLint("CheckResult")
    fun startChannelRequest(
        appType: AppType,
        channelNoOrAlbumNo: String,
        delay: Long = configuration!!.retryCount.toLong(),
        rate: Long = configuration!!.retryCount.toLong()
    ) {
        // Example: with channelInterval 0 and retryCount 5, reports go out at 5, 10, 15 minutes.
        val interval =
            if (channelInterval.get() == 0) configuration!!.retryCount.toLong() else channelInterval.get()
                .toLong()
        L.debug("startChannelRequest apptype is$appType channelNo is $channelNoOrAlbumNo delay $delay time $rate interval $interval")
        // Passing null stops any running channel stream without sending its closing report.
        endChannelRequest(appType, channelNoOrAlbumNo, null)
        channelDisposable = createChannelRes(interval, interval, appType, channelNoOrAlbumNo)
            .subscribe({ result ->
                if (result.result.intervalLength != 0 && channelInterval.get() != result.result.intervalLength!!) {
                    if (channelDisposable != null) {
                        channelDisposable!!.dispose()
                    }
                    channelInterval.set(result.result.intervalLength!!)
                    startChannelRequest(
                        appType,
                        channelNoOrAlbumNo,
                        result.result.intervalLength!!.toLong(),
                        result.result.intervalLength!!.toLong()
                    )
                }
                // Makes the end of this report's window the start of the next one.
                lastChannelTime = currentChannelTime
            }, {
                // 错误处理逻辑
                it.printStackTrace()
            }, {
                // 请求完成逻辑
            })
    }


    var heartBeatDisposable: Disposable? = null
        private set

    /**
     * By default it sends one last heartbeat for the partial window while a heartbeat is running
     * and stores the interval in the reply, then stops the stream; startHB passes null to skip
     * that report.
     */
    fun endHB(
        appType: AppType,
        function: ((AppType) -> Unit)? =

            {
                L.debug("currentHBTime is $currentHeartBeatTime")
                if (heartBeatDisposable != null) {
                    // This closing report runs outside the disposed stream, so disposing right
                    // after does not cancel it.
                    getErrorTimeAndSend(it)
                        .compose(RxHelper.defaultSchedulers())
                        .subscribe({ result ->
                            heartBeatInterval.set(result.result.intervalLength!!)
                        }, {
                            // 错误处理逻辑
                            it.printStackTrace()
                        }, {
                            // 请求完成逻辑
                        })

                }
            }
    ) {
        // The callback runs before disposal because the default one checks heartBeatDisposable,
        // which is nulled below.
        if (function != null) {
            function(appType)
        }
        if (heartBeatDisposable != null && !heartBeatDisposable!!.isDisposed) {
            heartBeatDisposable!!.dispose()
        }
        heartBeatDisposable = null
    }

    /**
     * Same as endHB for channel reports: by default one closing report, whose reply interval is
     * stored in channelInterval, then the stream stops.
     */
    fun endChannelRequest(
        appType: AppType,
        channelNoOrAlbumNo: String,
        function: ((AppType, String) -> Unit)? = { appType, channelNoOrAlbumNo ->
            if (channelDisposable != null) {
                // Subscribed separately, so it still finishes after channelDisposable is disposed
                // below.
                getDataTimeAndSend(appType, channelNoOrAlbumNo)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ result ->
                        channelInterval.set(result.result.intervalLength!!)
                    }, {
                        // 错误处理逻辑
                        it.printStackTrace()
                    }, {
                        // 请求完成逻辑
                    })

            }
        }
    ) {
        // The callback must run before disposal, since the default one checks channelDisposable.
        if (function != null) {
            function(appType, channelNoOrAlbumNo)
        }
        if (channelDisposable != null && !channelDisposable!!.isDisposed) {
            channelDisposable!!.dispose()
        }
        channelDisposable = null
    }

    /**
     * Intervals in minutes taken from server replies; 0 means none has been received yet, and
     * retryCount is used instead.
     */
    val channelInterval = AtomicInteger(0)
    /**
     * Both getErrorTimeAndSend and getDataTimeAndSend cap their elapsed time with this value.
     */
    val heartBeatInterval = AtomicInteger(0)
    /**
     * Same restart logic as startChannelRequest. function supplies the extend text of each
     * heartbeat and is passed on when a new server interval restarts the stream.
     */
    @SuppressLint("CheckResult")
    fun startHB(
        appType: AppType,
        delay: Long = configuration!!.retryCount.toLong(),
        rate: Long = configuration!!.retryCount.toLong(),
        function: (() -> String)? = null
    ) {
        val interval =
            if (heartBeatInterval.get() == 0) configuration!!.retryCount.toLong() else heartBeatInterval.get()
                .toLong()
        L.debug("startHB apptype is${appType}} delay $delay time $rate interval $interval")
        // A null callback stops any running heartbeat without sending a closing report.
        endHB(appType, null)
        L.debug("startHB ${appType.type} interval currentHBTime == $currentHeartBeatTime lastHBTime ==$lastHeartBeatTime")
        heartBeatDisposable = createHeardBeat(interval, interval, appType, function)
            .compose(RxHelper.defaultSchedulers())
            .subscribe({ result ->
                if (result.result.intervalLength != 0 && heartBeatInterval.get() != result.result.intervalLength!!) {
                    if (heartBeatDisposable != null) {
                        heartBeatDisposable!!.dispose()
                    }
                    heartBeatInterval.set(result.result.intervalLength!!)
                    startHB(
                        appType,
                        result.result.intervalLength!!.toLong(),
                        result.result.intervalLength!!.toLong(),
                        function
                    )
                }
                // Makes the end of this heartbeat's window the start of the next one.
                lastHeartBeatTime = currentHeartBeatTime
            }, {
                // 错误处理逻辑
                it.printStackTrace()
            }, {
                // 请求完成逻辑
            })
    }


    var lastHeartBeatTime = 0L
    var currentHeartBeatTime = 0L
    /**
     * The type value becomes the event type id of every heartbeat; init sets it from the
     * configuration, and it starts as TV.
     */
    enum class HeardBeartType(val type: Int) {
        MOBILE(7)
        ,
        TV(5)
    }

    var heardBeatType: HeardBeartType = HeardBeartType.TV


    /**
     * The type value is the first field of heartbeat and channel business data.
     */
    enum class AppType(val type: Int) { LIVE(2), VOD(1), LOOP(3), PB(4), TD(5) }
    /**
     * Each tick moves the heartbeat window forward, then sends a heartbeat through
     * getErrorTimeAndSend; no extend supplier is passed on here, so those reports carry an empty
     * extend.
     */
    private fun createHeardBeat(
        delay: Long,
        time: Long, appType: AppType,
        function: (() -> String)?
    )
            : Flowable<RESULT<ResultBody>> {
        return createInterval(delay, time, appType, {
            L.debug("createHeardBeat ${appType.type} i")
            lastHeartBeatTime = currentHeartBeatTime
            currentHeartBeatTime = System.currentTimeMillis()
            L.debug("createHeardBeat ${appType.type} interval currentHBTime == $currentHeartBeatTime lastHBTime ==$lastHeartBeatTime")
            true
        }).flatMap {
            getErrorTimeAndSend(appType)
        }
    }

    /**
     * Collapses the channel window to now, so the next report measures only from this call.
     */
    fun resetChannelTime() {
        lastChannelTime = System.currentTimeMillis()
        currentChannelTime = lastChannelTime
    }

    /**
     * Collapses the heartbeat window to now, so the next heartbeat measures only from this call.
     */
    fun resetHeartBeatTime() {
        lastHeartBeatTime = System.currentTimeMillis()
        currentHeartBeatTime = lastHeartBeatTime
    }

    /**
     * Copies the window into locals before the asynchronous step, because ticks and end calls keep
     * rewriting the shared fields. It sends event 15 with "type|channel|time|min(time,
     * first)|second".
     */
    private fun getDataTimeAndSend(
        type: AppType,
        channelNoOrAlbumNo: String
    ): Flowable<RESULT<ResultBody>> {
        currentChannelTime = System.currentTimeMillis()
        val localLastchTime = lastChannelTime
        val localCurrentchTime = currentChannelTime

        return getdataTimeByType(type, mEventInfoModel, appDB, localLastchTime, localCurrentchTime)
            .compose(RxHelper.defaultSchedulers())
            .flatMap { it ->
                L.debug("异常总时间 $it")
                L.debug("localCurrentchTime $localCurrentchTime   LocalLastchTime $localLastchTime")
                val interval =
                    if (heartBeatInterval.get() > 0) heartBeatInterval.get() else configuration!!.retryCount.toInt()
                var time=0L
                // Elapsed seconds are rounded for the test but truncated for the value: with a
                // 5-minute cap of 300, 299,400 ms gives 299, 299,600 ms rounds to 300 and is
                // capped to 300, and a negative gap also becomes 300.
                time = if ((((localCurrentchTime - localLastchTime).toFloat() / 1000f).roundToInt())<0 || interval*60 <=(((localCurrentchTime - localLastchTime).toFloat() / 1000f).roundToInt())) {
                    interval * 60L
                } else {
                    ((localCurrentchTime - localLastchTime) / 1000)
                }
                // Example: LIVE, channel "12", time 300 and pair (420, 3) give "2|12|300|300|3".
                postEventEntity(
                    15, "${type.type}|$channelNoOrAlbumNo|${time}|${if (time > it.first) it.first else time}|${it.second}",
                    ""
                )
            }

    }


    /**
     * Sends a heartbeat under heardBeatType with "type|elapsed|error", where the error in
     * milliseconds becomes seconds capped at elapsed; the extend text comes from function, or is
     * empty.
     */
    private fun getErrorTimeAndSend(
        type: AppType, function: (() -> String)? = null
    ): Flowable<RESULT<ResultBody>> {
        currentHeartBeatTime = System.currentTimeMillis()
        val localLastHBTime = lastHeartBeatTime
        val localCurrentHBTime = currentHeartBeatTime

        L.debug("localCurrentHBTime ${type.type}  = $localCurrentHBTime")


        return getErrorTimeByType(
            type,
            mEventInfoModel,
            appDB,
            localLastHBTime,
            localCurrentHBTime
        )
            .flatMap { it ->
                val interval =
                    if (heartBeatInterval.get() > 0) heartBeatInterval.get() else configuration!!.retryCount.toInt()
                // Same capping as the channel report: the gap is measured in seconds and capped at
                // interval times 60.
                var hbltime=0L
                hbltime = if ((((localCurrentHBTime - localLastHBTime).toFloat() / 1000f).roundToInt())<0 || interval*60 <=(((localCurrentHBTime - localLastHBTime).toFloat() / 1000f).roundToInt())) {
                    interval * 60L
                } else {
                    ((localCurrentHBTime - localLastHBTime) / 1000)
                }
                L.debug("异常总时间 $it  currentHBTime is $localCurrentHBTime lastHBTime is $localLastHBTime  hbtime=${hbltime}")
                // Example: VOD, elapsed 300 and error 45,800 ms give "1|300|45"; an error of
                // 400,000 ms would give 300.
                postEventEntity(heardBeatType.type, "${type.type}|$hbltime|${if (it / 1000 <= hbltime) it / 1000 else hbltime}", function?.invoke()?:"")
            }

    }

    /**
     * Must run before monitor and before any event, report or upload call.
     */
    fun init(config: Configuration) {
        configuration = config
        context = config.context
        heardBeatType = config.heartbeatType
        config.appType
        spUtils = SPUtils.getInstance(context.applicationContext, "Reporter")
        mEventInfoModel = EventInfoModel()
        EzCache.init(context)
        disposable = CompositeDisposable()
        // With destructive migration, a schema change with no migration path drops the stored
        // events that have not been uploaded.
        appDB = Room.databaseBuilder(
            context,
            AppDatabase::class.java, "anime_info"
        ).allowMainThreadQueries()
            .fallbackToDestructiveMigration()
            .build()
        // All four timestamps share one instant, so the first heartbeat and channel windows start
        // at init.
        val time = System.currentTimeMillis()
        lastChannelTime = time
        currentChannelTime = time
        lastHeartBeatTime = time
        currentHeartBeatTime = time
        val now = System.currentTimeMillis()
        // On a first run there is no stored value, so the first upload window starts at init time.
        lastUploadTime = spUtils?.getLong(
            "lastUPTime", now
        ) ?: now
    }


    /**
     * Needs init first. It sets up the database-driven upload, registers lifecycle callbacks,
     * starts the strategy's trigger and finally the heartbeat.
     */
    fun monitor() {
        configuration ?: throw NullPointerException("Monicat: The injected 'Configuration' INSTANCE is null.")
        // A second upload path, separate from the strategy: changes are debounced for 2 seconds, a
        // non-empty list is uploaded, and exactly those rows are deleted on success.
        appDB.eventInfoDao().queryEventInfosFlow(true)
            .debounce(2L, TimeUnit.SECONDS)
            .filter { it.isNotEmpty() }
            .flatMap { eventInfo ->
                uploadEventEntities(eventInfo)
                    .doOnNext {
                        appDB.eventInfoDao().deleteEventInfos(eventInfo)
                    }
                    // a failed upload keeps its rows for the next change and the flow going
                    .onErrorResumeNext { e: Throwable -> e.printStackTrace(); Flowable.empty() }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
            }, { it.printStackTrace() })
        // Validation runs only after the database subscription has started.
        configuration!!.validate()
        val strategy = configuration!!.uploadStrategy
        // The managers are created once and reused if monitor runs again.
        if (switchEventManager == null) switchEventManager = SwitchEventManager()
        if (eventStatisticsManager == null) eventStatisticsManager = EventStatisticsManager()
        // Throws IllegalArgumentException when the context is not the Application; by then the
        // database subscription is already active.
        require(context is Application) { "The injected context is not an INSTANCE of the application, and therefore the ActivityLifecycleCallbacks is not registered." }
        (context as Application).registerActivityLifecycleCallbacks(switchEventManager)

        // Chooses the trigger: launch, row count, a timer, all three together, or a daily alarm;
        // any other strategy gets no trigger.
        when (strategy) {
            UploadStrategy.APP_LAUNCH -> {
                switchEventManager?.registerObserver(this)
            }
            UploadStrategy.BATCH -> {
                eventStatisticsManager?.setBatchDataChangeListener(this)
                eventStatisticsManager?.start()
            }
            UploadStrategy.PERIOD -> {
                L.trace("ReporterManager-->monitor()_periodTime==" + configuration!!.periodTime)
                startTimer()
            }
            UploadStrategy.LAUNCH_PERIOD_BATCH -> {
                switchEventManager?.registerObserver(this)
                startTimer()

                eventStatisticsManager?.setBatchDataChangeListener(this)
                eventStatisticsManager?.start()
            }
            UploadStrategy.TIMED_TASK -> {
                val time = configuration!!.reportTime //定时器上传的时间
                // Repeats the alarm every 86,400,000 ms, which is once a day from reportTime.
                val timeMillis = TimeUnit.DAYS.toMillis(1)
                L.trace("ReporterManager-->monitor()_TIMED_TASK_timeMillis==$time triggerTime==${TimeUtils.formatTime(time, "")}")
                TimedTaskUtils.scheduleServiceAlarm(
                    context,
                    time,
                    timeMillis,
                    TimedService::class.java,
                    TimedService.getAction()
                )
            }
            else -> {
            }
        }
        // the heartbeat of the configured app type runs with the monitoring
        startHB(configuration!!.appType)
    }

    /**
     * Queries up to batchSize rows triggered between lastUploadTime and currentUploadTime, uploads
     * them, deletes them, and advances the window.
     */
    @SuppressLint("CheckResult")
    fun uploadDataToServer() {
        L.info("上传数据")
        uploadingCount.incrementAndGet()
        // Fixing the end time here keeps rows that arrive during the upload in the next window.
        currentUploadTime = System.currentTimeMillis()
        L.debug("uploadDataToServer currentUPTime = $currentUploadTime")
        L.debug("uploadDataToServer lastUPTime = $lastUploadTime")
        L.debug("uploadDataToServer currentUPTime $currentUploadTime -lastUPTime $lastUploadTime = ${currentUploadTime - lastUploadTime}")
        val disposable = mEventInfoModel.queryEventInfosByType(
            appDB,
            configuration!!.batchSize,
            lastUploadTime,
            currentUploadTime
        )
            .filter { it.isNotEmpty() }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({ eventBeans ->
                // A full batch holds the window's newest rows only, so just its own rows go and
                // the window stays.
                val fullBatch = eventBeans.size >= configuration!!.batchSize
                val uploadDisposable = uploadEventEntities(eventBeans)
                    .doOnNext {
                        // Deletes the batch: every row up to its newest triggeringTime (the DAO
                        // deletes the rows before the time it is given). The filter above keeps
                        // the batch non-empty, so the fallback 0 is not reached.
                        val time = eventBeans.sortedByDescending { it.triggeringTime }.firstOrNull()
                            ?.triggeringTime ?: 0
                        L.debug("time $time")
                        // Example: if the newest row has time 1000, deleting before 1001 also
                        // removes the row at 1000. A full batch deletes only its own rows.
                        if (!fullBatch) mEventInfoModel.deleteEventInfos(appDB, time + 1).subscribe()
                        else appDB.eventInfoDao().deleteEventInfos(eventBeans)
                    }
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({
                        L.debug("aaaa")
                        uploadingCount.decrementAndGet()
                        // Only a partial batch moves the window forward, so a full batch leaves it
                        // in place and the next pass queries the same range for the rest.
                        if (!fullBatch) lastUploadTime = currentUploadTime
                        L.debug("uploadDataToServer subscribe lastUPTime = $lastUploadTime")
                        // The value is saved after each successful upload, even when it did not
                        // change.
                        spUtils?.putLong("lastUPTime", lastUploadTime)
                    }, {
                        it.printStackTrace()
                        uploadingCount.decrementAndGet()
                        // An error keeps the window, so this time range is queried again.
                    })
                // Kept in the shared composite with the query subscription.
                this.disposable.add(uploadDisposable)
            }, {
                it.printStackTrace()
                uploadingCount.decrementAndGet()
            }, {
                // an empty window uploads nothing
                uploadingCount.decrementAndGet()
            })
        this.disposable.add(disposable)
    }

    /**
     * Called when the application status switches between foreground and background.
     */
    override fun onSwitchEvent(switchEvent: SwitchEvent) {
        // A count of 1 with no background time counts as a cold launch; anything else counts as a
        // switch.
        val isForeground = switchEvent.isForeground
        val activityCount = switchEvent.activityCount
        val foregroundTime = switchEvent.foregroundtTime
        val backgroundTime = switchEvent.backgroundTime
        if (activityCount == 1 && backgroundTime <= 0) {
            Constants.onAppLaunch()
            when (configuration!!.uploadStrategy) {
                UploadStrategy.APP_LAUNCH, UploadStrategy.LAUNCH_PERIOD_BATCH -> {
                    L.info("Launch to upload")
                    // A launch upload is skipped while another pass is in flight.
                    if (uploadingCount.get() == 0) uploadDataToServer()
                }
                else -> {
                }
            }
        } else Constants.onAppSwitch()
        L.trace("ReporterManager-->switchEventChanged()_mBatchCount==$batchCount")
    }

    /**
     * Acts only for the batch strategies. Example: with batchSize 50, a count of 50 starts an
     * upload unless one is already running.
     */
    override fun onBatchDataChanged(count: Int) {
        L.info("onBatchDataChanged $count")
        if (configuration!!.uploadStrategy == UploadStrategy.BATCH || UploadStrategy.LAUNCH_PERIOD_BATCH == configuration!!.uploadStrategy) {
            val textBatchSize = configuration!!.batchSize
            synchronized(ReporterManager::class.java) {
                batchCount = count
                L.trace("ReporterManager-->onBatchDataChanged()_mBatchCount==" + batchCount)
                if (batchCount >= textBatchSize) {
                    // as at launch, skipped while an upload is in flight
                    if (uploadingCount.get() == 0) uploadDataToServer()
                }

            }
        }
    }

}
