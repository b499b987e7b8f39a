/*
 * Checks for app upgrades and downloads APKs through a bound UpgradeService, then either hands
 * results to callers, installs directly, or opens a prompt screen. init must run first: it stores
 * the Application, binds the service and, when a launcher activity is created, requests storage
 * and phone-state permissions before an automatic check. checkUpgrade and downloadApk keep their
 * request as a pending lambda until a binder exists, and onServiceConnected replays them. Results
 * come back through one shared ServiceListener, which reports each outcome to an optional
 * UpgradeCallBack and remembers the last Upgrade for later decisions.
 */
package com.xyz.module.support.upgrade

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.annotation.LayoutRes
import com.liulishuo.okdownload.core.Util
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import com.xyz.base.app.DefaultActivityLifecycleCallbacks
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.utils.AndroidUtil
import com.xyz.base.utils.L
import com.xyz.base.utils.PackageUtils
import com.xyz.module.support.R
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.functions.Consumer
import java.io.File
import java.util.concurrent.TimeUnit

object UpgradeModule : ServiceConnection {

    /**
     * Registers a one-shot listener; when it is null, the service result goes to the automatic
     * download or prompt flow instead. A later call replaces both the pending request and the
     * listener.
     */
    fun checkUpgrade(callback: ((Upgrade) -> Unit)? = null) {
        upgradeListener = callback
        checkUpgradeCallback = { binder?.checkUpgrade(serviceListenerInstance) }
        // The lambda yields null while binder is still null, so the request stays stored for
        // onServiceConnected; otherwise it has run and is cleared.
        checkUpgradeCallback?.let { if (it() != null) checkUpgradeCallback = null }
    }

    /**
     * Uses the same pending-request scheme as checkUpgrade; the listener replaces the default
     * install or prompt handling in onDownloaded for one download.
     */
    fun downloadApk(url: String, md5CheckSum: String? = null, listener: ((File) -> Unit)? = null) {
        downloadListener = listener
        downloadCallback = { binder?.downloadApk(url, md5CheckSum, serviceListenerInstance) }
        downloadCallback?.let { if (it() != null) downloadCallback = null }
    }

    /**
     * The bind action is kept so that onServiceDisconnected can bind the service again.
     */
    private var initCallback: (() -> Unit)? = null
    private var checkUpgradeCallback: (() -> Unit?)? = null
    private var downloadCallback: (() -> Unit?)? = null
    private var upgradeListener: ((Upgrade) -> Unit)? = null
    private var downloadListener: ((File) -> Unit)? = null
    private var binder: UpgradeService.UpgradeBinder? = null

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // The cast assumes the service returns an UpgradeBinder; any other IBinder throws
        // ClassCastException here.
        this.binder = binder as UpgradeService.UpgradeBinder
        // 执行绑定前发起的请求
        checkUpgradeCallback?.let { if (it() != null) checkUpgradeCallback = null }
        downloadCallback?.let { if (it() != null) downloadCallback = null }
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        // Runs the stored bind action again to reconnect to the service.
        initCallback?.invoke()
    }

    private lateinit var application: Application

    fun getCallBack(): UpgradeCallBack? {
        return callBack
    }

    /**
     * 初始化必要功能模块
     */
    fun init(application: Application) {
        this.application = application
        Util.setLogger(UpgradeModule.LLogger())
        // 绑定UpgradeService
        initCallback = {
            Intent(application, UpgradeService::class.java).also { application.bindService(it, this, Context.BIND_AUTO_CREATE) }
        }
        initCallback?.invoke()

        // These resource flags are the app-wide defaults; shouldAutoDownload and shouldAutoInstall
        // OR them with the flags carried by the Upgrade.
        application.resources.run {
            autoDownload = getBoolean(R.bool.automatic_download)
            autoInstall = getBoolean(R.bool.automatic_installation)
            getBoolean(R.bool.cancelable)
            getBoolean(R.bool.clickoutside_cancelable)
        }
        application.registerActivityLifecycleCallbacks(object : DefaultActivityLifecycleCallbacks() {
            @SuppressLint("CheckResult")
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // 权限校验
                val intent = activity.intent
                val action = intent.action
                val hasMain = action == Intent.ACTION_MAIN
                val hasLanucher = intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                // Only an activity started as the launcher entry (ACTION_MAIN plus
                // CATEGORY_LAUNCHER) triggers the check, so other activities created later don't
                // repeat it.
                if (hasMain && hasLanucher) {// 首页展示时执行升级校验
                    // Waits 100 ms, then requests the three permissions; toList gathers every
                    // Permission result, so the subscriber runs once after all requests finish.
                    Flowable.just(1)
                            .delay(100, TimeUnit.MILLISECONDS)
                            .compose(RxHelper.defaultSchedulers())
                            .flatMap<Permission> {
                                RxPermissions(activity).requestEach(
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_PHONE_STATE
                                ).toFlowable(BackpressureStrategy.BUFFER)
                            }
                            .toList()
                            .subscribe(Consumer { _: List<Permission> ->
                                if (AndroidUtil.hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                                        && AndroidUtil.hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                        && AndroidUtil.hasPermission(activity, Manifest.permission.READ_PHONE_STATE)) {
                                    checkUpgrade()
                                }
                            }, Consumer<Throwable> { it.printStackTrace() })
                }
            }
        })
    }

    /**
     * Routes the download library's log levels: info goes to verbose, debug to debug, warnings and
     * errors to warn and error.
     */
    class LLogger : Util.Logger {
        /**
         * 提示
         */
        override fun i(tag: String, msg: String) {
            L.verbose("tag:" + tag + " msg:" + msg + " ")
        }

        /**
         * 调试
         */
        override fun d(tag: String, msg: String) {
            L.debug("tag:" + tag + " msg:" + msg + " ")
        }

        override fun w(tag: String, msg: String) {
            L.warn("tag:" + tag + " msg:" + msg + " ")
        }

        override fun e(tag: String, msg: String, e: Exception?) {
            // A null exception appends an empty string.
            L.error("tag:" + tag + " msg:" + msg + " " + (e ?: ""))
        }
    }

    /**
     * One listener instance, created on first use, serves both check and download requests, so
     * both read and write the module's shared state.
     */
    private val serviceListenerLazy = lazy {
        object : UpgradeService.ServiceListener() {
            override fun onDownloaded(file: File) {
                //下载完成
                val callBack = getCallBack()
                callBack?.onCallBack(CallBackType.DownloadCompleted)
                // A caller-supplied listener takes priority and is cleared after one use.
                if (downloadListener != null) {
                    downloadListener?.invoke(file)
                    downloadListener = null
                } else {
                    // With no listener, the file is installed at once; otherwise the upgrade
                    // prompt opens with the file when auto-download applies and an Upgrade is
                    // known. Failing both, the plain install prompt opens, and it is cancelable
                    // unless the Upgrade is marked force.
                    if (shouldAutoInstall()) {
                        PackageUtils.installApk(application, file, false)
                    } else if (shouldAutoDownload() && upgrade != null) {
                        TvUpgradePromptActivity.startWithFile(upgrade!!, file, promptLayoutRes)
                    } else {
                        SimpleTvInstallationPromptActivity.startWithFile(file, upgrade?.getForce() != true, installLayoutRes)
                    }
                }
            }

            override fun onUpgradeAvailable(upgrade: Upgrade) {
                val callBack = getCallBack()
                callBack?.onCallBack(CallBackType.NewVersionReceive)
                // Stored before branching, so shouldAutoDownload, shouldAutoInstall and
                // onDownloaded read this Upgrade's flags.
                this@UpgradeModule.upgrade = upgrade
                if (upgradeListener != null) {//调用方处理下载等逻辑
                    upgradeListener?.invoke(upgrade)
                    upgradeListener = null
                } else if (shouldAutoDownload()) {
                    // 自动下载，下载完成后校验包名和版本号
                    downloadApk(upgrade.getUrl(), upgrade.getMd5CheckSum()) {
                        // The archive is accepted only if it has this app's package name and a
                        // higher version code. For example, archive 12 against installed 11
                        // passes, while 11 against 11 is deleted.
                        val packageName = PackageUtils.getArchivePackageName(application, it.absolutePath)
                        val archiveVersionCode = PackageUtils.getArchiveVersionCode(application, it.absolutePath)
                        val applicationPackageName = application.packageName
                        val installedVersionCode = PackageUtils.getInstalledVersionCode(application, application.packageName)
                        L.warn("Apk and App >>> $packageName[$archiveVersionCode], $applicationPackageName[$installedVersionCode]")
                        if (packageName == applicationPackageName && archiveVersionCode > installedVersionCode) {
                            if (shouldAutoInstall()) {
                                PackageUtils.installApk(application, it, false)
                            } else {
                                L.info(" TvUpgradePromptActivity.open ${promptLayoutRes}")
                                // Uses the Upgrade stored on the module when the download
                                // finishes, not the local parameter.
                                TvUpgradePromptActivity.startWithFile(this@UpgradeModule.upgrade!!, it, promptLayoutRes)
                            }
                        } else {
                            L.warn("APK File($it) is not compatible and delete(${it.delete()})")
                        }
                    }
                } else {
                    L.info("no autodownload")
                    // Without auto-download, the prompt opens with the Upgrade and an empty second
                    // argument.
                    TvUpgradePromptActivity.start(upgrade, "", promptLayoutRes)
                }
            }

            override fun onUpToDate() {
                //已是最新版本
                val callBack = getCallBack()
                callBack?.onCallBack(CallBackType.NotNewVersion)
            }

            override fun onNoVersionInfo() {
                //无应用信息
                val callBack = getCallBack()
                callBack?.onCallBack(CallBackType.NotAppOnService)
            }
        }
    }
    private var autoDownload: Boolean = false
    private var autoInstall: Boolean = false
    /**
     * Elvis binds tighter than ||, so this is (Upgrade flag, or false) OR the resource default. An
     * Upgrade flag of false with automatic_download true still gives true, and with no Upgrade
     * stored only the resource counts.
     */
    private fun shouldAutoDownload() = upgrade?.getAutoDownload() ?: false || autoDownload

    private fun shouldAutoInstall() = upgrade?.getAutoInstall() ?: false || autoInstall

    private var upgrade: Upgrade? = null

    private val serviceListenerInstance: UpgradeService.ServiceListener
        get() = serviceListenerLazy.value

    @LayoutRes
    private var promptLayoutRes: Int? = null
    @LayoutRes
    private var installLayoutRes: Int? = null

    /**
     * Receives a CallBackType for each service outcome, before any other handling in the listener.
     */
    private var callBack: UpgradeCallBack? = null

    interface UpgradeCallBack {
        fun onCallBack(type: CallBackType)
    }

    /**
     * One value for each ServiceListener outcome: upgrade found, download done, already up to
     * date, and no version info for the app on the service.
     */
    enum class CallBackType {
        NewVersionReceive,
        DownloadCompleted,
        NotNewVersion,
        NotAppOnService
    }
}
