/*
 * Runs an app self-upgrade check and an APK download for clients bound through UpgradeBinder.
 * checkUpgrade queries the app service for this package's published version and reports to a
 * ServiceListener whether an upgrade exists. downloadApk then fetches the APK into downloadDir,
 * using OkHttp up to API 29 and okdownload above it. An optional MD5 checksum gates onDownloaded.
 * Pending Rx work and the okdownload task are released in onDestroy.
 */
package com.xyz.module.support.upgrade

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.liulishuo.okdownload.DownloadContext
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.dispatcher.DownloadDispatcher
import com.xyz.base.service.ServiceProvider
import com.xyz.base.service.app.bean.AppBean
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.L
import com.xyz.base.utils.PackageUtils
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class UpgradeService : Service() {
    /**
     * Shared by checkUpgrade subscriptions so that onDestroy can dispose all of them at once.
     */
    private val compositeDisposableLazy = lazy { CompositeDisposable() }

    /**
     * Resolved on first access: the app's external cache dir on Q and later, otherwise
     * Downloads/<packageName> on shared storage. The !! throws if externalCacheDir is null.
     */
    private val downloadDirLazy = lazy {
        val downloadDir = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            applicationContext.externalCacheDir?.absolutePath
        } else {
            "${Environment.getExternalStorageDirectory().absolutePath}/${Environment.DIRECTORY_DOWNLOADS}/$packageName"
        }!!.let(::File)

        // The directory is created if missing, and any files inside are deleted, once per service
        // instance, before the first download writes into it.
        if (!downloadDir.exists()) {
            downloadDir.mkdirs()
        }

        // Clear files left over from earlier downloads
        downloadDir.listFiles()?.forEach(File::delete)

        return@lazy downloadDir
    }

    private val compositeDisposable: CompositeDisposable
        get() = compositeDisposableLazy.value

    private val downloadDir: File
        get() = downloadDirLazy.value

    /**
     * Remembered so that a new OkHttp download cancels the one still in flight.
     */
    private var currentCall: Call? = null

    private var downloadTask: DownloadTask? = null // 下载任务

    /**
     * Clients call these methods on the binder returned by onBind. Each one forwards to the
     * service's private method with the same name.
     */
    inner class UpgradeBinder : Binder() {

        fun checkUpgrade(listener: ServiceListener) {
            this@UpgradeService.checkUpgrade(listener)
        }

        fun downloadApk(url: String, checksum: String?, listener: ServiceListener) {
            this@UpgradeService.downloadApk(url, checksum, listener)
        }
    }

    /**
     * Only onUpgradeAvailable and onDownloaded must be overridden. The other two callbacks default
     * to doing nothing.
     */
    abstract class ServiceListener : Binder() {
        open fun onNoVersionInfo() {}
        open fun onUpToDate() {}
        abstract fun onUpgradeAvailable(upgrade: Upgrade)
        abstract fun onDownloaded(file: File)
    }

    override fun onBind(intent: Intent): IBinder {
        return UpgradeBinder()
    }

    override fun onCreate() {
        super.onCreate()

        // Caps okdownload to one running task globally, matching the serial queue used in
        // downloadApk.
        DownloadDispatcher.setMaxParallelRunningCount(1)
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.dispose()

        // Only the okdownload task is cancelled here. An OkHttp call held in currentCall is left
        // running.
        downloadTask?.cancel()
    }

    /**
     * Hashes the file on a new cached thread pool and hands EncodeUtil a main-looper Handler.
     * onDownloaded fires only on an exact, case-sensitive match of the trimmed hash.
     */
    private fun checkFileMd5(checkSum: String?, file: File, listener: ServiceListener) {
        val executorService = Executors.newCachedThreadPool()
        EncodeUtil.asyncFileMd5Checksum(file, object : EncodeUtil.ProgressListener {
            override fun onStart(ori: File) {}

            override fun onMd5Complete(target: File, fileMd5: String) {
                L.info("File md5 checksum completed >>> fileMd5: $fileMd5, checkSum: $checkSum")
                if (fileMd5.trim() == checkSum) {
                    listener.onDownloaded(target)
                } else {
                    // On mismatch the file is deleted and the listener hears nothing.
                    L.info("File checksum wrong, and delete[${target.delete()}]")
                }
            }

            override fun onProgress(target: File, percent: Float) {
            }

            override fun onError(target: File, e: Throwable) {
                e.printStackTrace()
            }
        }, executorService, Handler(Looper.getMainLooper()))
    }

    private fun checkUpgrade(listener: ServiceListener) {
        // Uses the first entry of the result list. A null or empty list calls onNoVersionInfo and
        // completes with no item.
        val disposable = ServiceProvider.getAppService().getAppListByBundleId(packageName, packageName)
            .flatMap { it.data.result?.takeIf(List<AppBean>::isNotEmpty)?.let(List<AppBean>::first)?.let { app -> Flowable.just(app) } ?: run {
                L.info("没有当前应用的版本信息")
                listener.onNoVersionInfo()
                Flowable.empty()
            } }
            .map { Upgrade.create(it) }
            .flatMap { if (it.getSelfUpgrade()) Flowable.just(it) else {
                L.info("忽略此版本，不通过应用自升级进行升级")
                Flowable.empty()
            } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                val currentVersionCode = packageName.let { packageName -> PackageUtils.getVersionCode(this, packageName) }

                L.info("取得${packageName}的版本信息: $it")

                L.info("当前版本: $currentVersionCode, 网络版本: ${it.getVersionCode()}")

                // Strictly greater wins. For example, remote 12 against installed 11 calls
                // onUpgradeAvailable, while remote 11 against installed 11 calls onUpToDate.
                if (it.getVersionCode() > currentVersionCode) {
                    listener.onUpgradeAvailable(it)
                } else {
                    listener.onUpToDate()
                }
            }) {

                // Errors are only logged, and no listener callback runs.
                L.error(it.message ?: it.javaClass.name)
            }

        compositeDisposable.add(disposable)
    }

    private fun downloadWithOkHttp(url: String, checksum: String?, listener: ServiceListener) {
        // Cancels the previous request before starting a new one.
        currentCall?.cancel()

        val okHttpClient = OkHttpClient.Builder().build()
        val call = okHttpClient.newCall(Request.Builder()
            .url(url)
            .build())

        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    L.info("Download failed >>> code: ${response.code()}")
                    // A non-2xx response is closed and dropped without notifying the listener.
                    response.close()
                    return
                }
                response.body()?.byteStream()?.let {
                    val started = System.currentTimeMillis()
                    // The file name is the last URL path segment, e.g. "a/b/app.apk" gives
                    // "app.apk".
                    val file = File(downloadDir, url.split("/").last())
                    L.info("Download start")
                    // Reads the whole body into memory before writing, on OkHttp's callback
                    // thread.
                    file.writeBytes(it.readBytes())
                    L.info("Download end")
                    L.info("Apk file >>> $file")
                    // A null or blank checksum skips verification.
                    if (checksum.isNullOrBlank()) {
                        listener.onDownloaded(file)
                    } else {
                        checkFileMd5(checksum, file, listener)
                    }
                    L.info("Download Cost >>> ${System.currentTimeMillis() - started}ms")
                }
            }

            override fun onFailure(call: Call, e: IOException) {

            }
        })
        // Stored after enqueue so the next downloadWithOkHttp can cancel it.
        currentCall = call
    }

    private fun downloadApk(url: String, checksum: String?, listener: ServiceListener) {
        // API 29 and below use OkHttp. Newer levels use the okdownload queue below.
        if (Build.VERSION.SDK_INT <= 29) {
            downloadWithOkHttp(url, checksum, listener)
        } else {
            // The queue's parent path is the parent of downloadDir, while the task itself is bound
            // to downloadDir.
            val builder = DownloadContext.QueueSet()
                    .setParentPath(downloadDir.parent!!)
                    .setMinIntervalMillisCallbackProcess(1000)
                    .setReadBufferSize(20 * 1024)
                    .setFlushBufferSize(80 * 1024)
                    .setSyncBufferSize(320 * 1024)
                    .commit()
            // bind adds the task to the queue set and returns it, so onDestroy can cancel it.
            downloadTask = builder.bind(DownloadTask.Builder(url, downloadDir)
                .setMinIntervalMillisCallbackProcess(500)) // 下载任务添加到队列中
            val context = builder.build()

            context.startOnSerial(object : NotificationListener(this@UpgradeService.baseContext) {
                override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
                    super.progress(task, currentOffset, taskSpeed)

                    L.info("Progress: $currentOffset/${task.info?.totalLength},    Speed: ${taskSpeed.speed()}")
                }

                override fun taskEnd(task: DownloadTask, cause: EndCause, e: Exception?, taskSpeed: SpeedCalculator) {
                    super.taskEnd(task, cause, e, taskSpeed)
                    e?.printStackTrace()
                    // Only a COMPLETED end leads to onDownloaded or the checksum step. Other
                    // causes just print any exception.
                    if (cause == EndCause.COMPLETED) {
                        if (checksum.isNullOrBlank()) {
                            listener.onDownloaded(task.file!!)
                        } else {
                            checkFileMd5(checksum, task.file!!, listener)
                        }
                    }
                }
            })
        }
    }
}
