/*
 * Starts up the process and later ends it. onCreate runs each setup step in a fixed order and logs
 * how long each took: crash reporting, routing, voice, a Realm database, a disk cache and the app
 * module, with the RxJava error handler installed last. Lifecycle callbacks keep two lists, one of
 * created activities and one of started activities, plus a counter of starts minus stops. When a
 * stop brings that counter to zero, the module is released and the process exits at once. When the
 * last created activity is destroyed, the same exit runs 100 ms later.
 */
package com.callara.vlive.app

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import androidx.multidex.MultiDex
import com.alibaba.android.arouter.launcher.ARouter
import com.callara.vlive.VliveModule
import com.tencent.bugly.crashreport.CrashReport
import com.xyz.api.voicelan.VoiceLanguageHelper
import com.xyz.base.app.DefaultActivityLifecycleCallbacks
import com.xyz.base.app.collect.CompositeExReporter
import com.xyz.base.app.collect.ExReporter
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.utils.AndroidUtil
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.L
import com.xyz.base.utils.PackageUtils
import com.xyz.base.utils.diskcache.DefaultDiskLruCacheFactory
import com.xyz.base.utils.diskcache.EzCache
import com.xyz.base.voice.VoiceModule
import com.xyz.module.support.NoUserOptPrompt
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins
import io.realm.Realm
import io.realm.RealmConfiguration
import java.io.File
import java.io.IOException
import java.net.SocketException
import kotlin.system.exitProcess

open class App : Application() {
    /**
     * Activities created and not yet destroyed, with no duplicates; when it becomes empty, the
     * delayed exit is scheduled.
     */
    val activities = ArrayList<Activity>()
    /**
     * Activities started and not yet stopped; when a stop leaves it empty, every entry of
     * activities is finished.
     */
    val startedActivities = mutableListOf<Activity>()

    private fun initArouter() {
        ARouter.openLog()
        ARouter.openDebug()
        ARouter.init(this)
    }

    /**
     * Missing or empty BUGLY_PACKAGE_NAME meta-data falls back to this app's own package name; a
     * missing BUGLY_APP_ID is passed to initCrashReport as an empty string.
     */
    private fun initBugly() {
        CrashReport.setIsDevelopmentDevice(this, false)

        // 错误报告的包名，不能为空
        val buglyPackageName = AndroidUtil.getMetaDataValue(
            this,
            "BUGLY_PACKAGE_NAME",
            packageName
        ).ifEmpty { packageName }

        val accessID = AndroidUtil.getMetaDataValue(
            this,
            "BUGLY_APP_ID",
            ""
        )

        CrashReport.setAppChannel(this, SvcHelper.getDeviceInfo())

        // Device identifiers and the version are attached as user data before initCrashReport
        // runs.
        CrashReport.putUserData(this, "mac", DeviceUtil.getMacAddress())
        CrashReport.putUserData(this, "sn", DeviceUtil.getDeviceSn(this))
        CrashReport.putUserData(this, "versionName", PackageUtils.getVersionName(this, packageName))
        CrashReport.putUserData(
            this,
            "versionCode",
            PackageUtils.getVersionCode(this, packageName).toString()
        )

        val userStrategy = CrashReport.UserStrategy(this)
        userStrategy.setAppPackageName(buglyPackageName.ifEmpty { this.packageName })
        CrashReport.initCrashReport(applicationContext, accessID, true, userStrategy)

        L.log("Init Bugly >>> $accessID, $buglyPackageName")
    }

    private fun initDiskCache() {
        EzCache.Companion.apply {
            setDebug(false)

            val factory = DefaultDiskLruCacheFactory(
                this@App,
                PackageUtils.getVersionCode(this@App, packageName).toInt()
            )
            setFactory(factory)
        }
    }

    /**
     * The database file is named after the MAC address with colons swapped for underscores, so
     * 00:11:22:33:44:55 gives 00_11_22_33_44_55.realm in filesDir/realm. The schema version
     * follows the app's versionCode, and deleteRealmIfMigrationNeeded wipes the data rather than
     * migrating it. Any failure is only printed, so the default configuration may stay unset.
     */
    private fun initRealm() {
        try {
            Realm.init(this)
            val pf = packageManager.getPackageInfo(packageName, 0)
            val conf = RealmConfiguration.Builder()
                .name(
                    DeviceUtil.getMacAddress().replace(":", "_") + ".realm"
                )
                .directory(File(filesDir, "realm"))
                .deleteRealmIfMigrationNeeded()
                .compactOnLaunch()
                .schemaVersion(pf.versionCode.toLong())
                .build()
            Realm.setDefaultConfiguration(conf)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Installing this handler decides what happens to errors that RxJava cannot deliver.
     * Interrupted and I/O errors are dropped. Null-pointer, illegal-argument and illegal-state
     * errors go to the thread's uncaught handler. All other errors are only printed.
     */
    private fun initRxJava() {
        // Undeliverable errors are looked at by their cause, other errors by themselves; the
        // cause is printed afterwards
        RxJavaPlugins.setErrorHandler { throwable ->
            val cause = if (throwable is UndeliverableException) throwable.cause else throwable

            if (cause is IOException || cause is SocketException) {
                // ignored
            } else if (cause is InterruptedException) {
                // ignored
            } else if (cause is NullPointerException || cause is IllegalArgumentException) {
                // The original throwable is handed on, not the unwrapped cause, so a handler here
                // still sees the UndeliverableException wrapper.
                Thread.currentThread().uncaughtExceptionHandler
                    ?.uncaughtException(Thread.currentThread(), throwable)
            } else if (cause is IllegalStateException) {
                Thread.currentThread().uncaughtExceptionHandler
                    ?.uncaughtException(Thread.currentThread(), throwable)
            }

            // The cause can be null when an UndeliverableException carries none, so the safe call
            // skips printing.
            cause?.printStackTrace()
        }
    }

    private fun initVoice() {
        VoiceModule.init(this)
    }

    private fun releaseServices() {
        VliveModule.release(this)
    }

    /**
     * MultiDex is installed here, before onCreate, so classes in secondary dex files can be loaded
     * by the init steps that follow.
     */
    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        val startTs = System.currentTimeMillis()
        MultiDex.install(base)
        println("[MultiDex]Install dex cost: ${System.currentTimeMillis() - startTs}ms")
    }

    override fun onCreate() {
        L.log(">>>>>>>>>>>>>>>>> INIT APP <<<<<<<<<<<<<<<<<<<<")
        val startTs = System.currentTimeMillis()
        super.onCreate()

        L.setEnabled(false)

        // This reporter is added before initBugly runs, so anything reported through
        // CompositeExReporter is forwarded to postCatchedException.
        CompositeExReporter.addReporter(object : ExReporter {
            override fun report(throwable: Throwable) {
                CrashReport.postCatchedException(throwable)
            }
        })

        VoiceLanguageHelper.init(this)

        // Each step is wrapped in let with its start time, so the log shows that step's cost in
        // milliseconds.
        System.currentTimeMillis().let {
            initArouter()
            L.log(">>> initARouter: ${System.currentTimeMillis() - it}ms")
        }

        System.currentTimeMillis().let {
            initVoice()
            L.log(">>> initVoice: ${System.currentTimeMillis() - it}ms")
        }

        System.currentTimeMillis().let {
            initBugly()
            L.log(">>> initBugly: ${System.currentTimeMillis() - it}ms")
        }

        System.currentTimeMillis().let {
            initRealm()
            L.log(">>> initRealm: ${System.currentTimeMillis() - it}ms")
        }

        System.currentTimeMillis().let {
            initDiskCache()
            L.log(">>> initDiskCache: ${System.currentTimeMillis() - it}ms")
        }

        System.currentTimeMillis().let {
            NoUserOptPrompt.init(this)
            L.log(">>> initNoUserOpt: ${System.currentTimeMillis() - it}ms")
        }

        System.currentTimeMillis().let {
            // The location callback stores its fields as crash user data. query goes under "ip"
            // and isp under "address". It runs after initBugly, so CrashReport is already set up.
            VliveModule.init(this, null) { location ->
                CrashReport.putUserData(applicationContext, "country", location.country)
                CrashReport.putUserData(applicationContext, "region", location.region)
                CrashReport.putUserData(applicationContext, "city", location.city)
                CrashReport.putUserData(applicationContext, "ip", location.query)
                CrashReport.putUserData(applicationContext, "address", location.isp)
            }
            L.log(">>> initVliveModule: ${System.currentTimeMillis() - it}ms")
        }

        System.currentTimeMillis().let {
            // This runs last, so undeliverable errors raised while the earlier steps run do not
            // reach this handler.
            initRxJava()
            L.log(">>> initRxJava: ${System.currentTimeMillis() - it}ms")
        }

        registerActivityLifecycleCallbacks(object : DefaultActivityLifecycleCallbacks() {
            // Counts start events minus stop events. Unlike startedActivities it is not
            // deduplicated, so a repeated start of the same activity adds to it again.
            private var startedCount = 0

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (!activities.contains(activity)) {
                    activities.add(activity)
                }
            }

            override fun onActivityDestroyed(activity: Activity) {
                L.log("${activity.javaClass.simpleName} destroyed")
                activities.remove(activity)
                // Handler() posts to the current thread's looper, so the release, the voice helper
                // release and exitProcess(0) run 100 ms after the last created activity is gone.
                if (activities.isEmpty()) {
                    Handler().postDelayed({
                        L.log("所有的Activity已销毁")
                        releaseServices()
                        L.log("退出进程")
                        VoiceLanguageHelper.release(this@App)
                        exitProcess(0)
                    }, 100)
                }
            }

            override fun onActivityStarted(activity: Activity) {
                super.onActivityStarted(activity)
                if (!startedActivities.contains(activity)) {
                    startedActivities.add(activity)
                }
                startedCount += 1
            }

            override fun onActivityStopped(activity: Activity) {
                super.onActivityStopped(activity)
                L.log("${activity.javaClass.simpleName} stopped, finish = ${activity.isFinishing}")
                startedActivities.remove(activity)
                // With nothing started, every created activity is finished. For example, if A is
                // the only activity, it starts (list [A], count 1), then stops (list empty,
                // A.finish(), count 0), and the process exits right away.
                if (startedActivities.isEmpty()) {
                    activities.forEach {
                        it.finish()
                    }
                }

                // The process is ended once no activity is started any more
                startedCount -= 1
                // If B started before A stopped, the counts run 1, 2, then 1 on A's stop, so this
                // returns early and the process keeps running.
                if (startedCount > 0) {
                    return
                }

                L.log("所有的Activity已销毁")
                // Unlike the destroy path, this exit does not call VoiceLanguageHelper.release.
                releaseServices()
                L.log("退出进程")
                exitProcess(0)
            }
        })

        L.log(">>> TOTAL: ${System.currentTimeMillis() - startTs}ms")
        L.log(">>>>>>>>>>>>>>>>> INIT APP <<<<<<<<<<<<<<<<<<<<")
    }
}
