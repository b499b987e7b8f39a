/*
 * Runs the TVBus core on one background thread and retries its start-up with other addresses.
 * startServer builds the DoH iterator, resets restartCount and submits run(), which sets the URLs,
 * credentials, free ports and DoH option on TVCore, calls init, and then blocks in runServer. A
 * supervisor on workHandler waits up to timeoutMs for init to return, and handleInited reports the
 * auth and mkcache results; a timeout or a failure advances the URL lists and calls tryRestart
 * until restartCount reaches maxRetries. Play commands issued while the server is not running are
 * queued and flushed after a successful init. The fields running, started, initSucceeded and play
 * are shared by callers, the executor thread and the handler thread.
 */
package com.xyz.module.tvbus

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import androidx.core.os.postDelayed
import com.tvbus.engine.TVCore
import com.xyz.base.app.yesapi.httpsdns.DNS
import com.xyz.base.app.yesapi.httpsdns.HttpsDns
import com.xyz.base.app.yesapi.httpsdns.HttpsDnsDetector
import com.xyz.base.utils.L
import com.xyz.base.utils.LoopListIterator
import com.xyz.base.utils.SysPropUtil
import com.xyz.base.utils.toLoopListIterator
import com.xyz.module.tvbus.proxy.TvbusProxyManager
import java.net.ServerSocket
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit

/** A TVBus URL list; a non-blank property persist.sys.<its name> goes first, as UrlManager does for the others. */
internal fun Context.tvbusUrls(id: Int) = resources.getStringArray(id).toMutableList().apply {
    // The property key comes from the resource entry name, so the array tvbus_auth_base_url is
    // overridden by persist.sys.tvbus_auth_base_url.
    SysPropUtil.getProperty("persist.sys." + resources.getResourceEntryName(id), "").takeIf { it.isNotBlank() }?.let { add(0, it) }
}.toLoopListIterator()

/**
 * Is the Runnable that serverExecutor executes, so each start attempt is one call to run().
 */
class TvbusServer(private val context: Context) : Runnable {

    private var dnsDetector: HttpsDnsDetector? = null
    private var startListener: IStartListener? = null
    // Read from other threads by runOrQueue and stopServer; it is true only while runServer
    // blocks.
    @Volatile
    private var running = false
    // True from submitRun until handleInited finishes, or until retries run out.
    private var started = false
    // Written by handleInited and read in run() after init returns to decide whether to enter
    // runServer.
    private var initSucceeded = false
    private var serverFuture: Future<*>? = null
    private var play: Play? = null
    // Counts the run() attempts since the last startServer; run() increments it and tryRestart
    // compares it with maxRetries.
    private var restartCount = 0

    private var maxRetries = 3
    private var timeoutMs: Long = 15000
    private var proxyEnabled: Boolean = true
    private var dohUrls: List<String>? = null
    private var dohIterator: LoopListIterator<String>? = null

    private val authUrls by lazy { context.tvbusUrls(R.array.tvbus_auth_base_url) }
    private val mkbrokerUrls by lazy { context.tvbusUrls(R.array.tvbus_mkbroker_base_url) }
    private val tvbusAccount by lazy { TvbusAccount() }

    // 单线程执行器，确保串行执行
    private val serverExecutor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor(
            ThreadFactory { r ->
                val thread = Executors.defaultThreadFactory().newThread(r)
                thread.name = "tvcore-${thread.id}"
                thread
            }
        )
    }

    // One looper thread runs the supervisor, the retry decisions and the play timeout; the tokens
    // "supervisor" and "play" let each kind be removed separately.
    private val workHandler: Handler by lazy {
        val handlerThread = HandlerThread("counter").apply { start() }
        Handler(handlerThread.looper)
    }

    // Quits the core and cancels the current task before logging in again and resubmitting. With
    // maxRetries 3, the attempts reach restartCount 1, 2 and 3; at 3, 3 < 3 fails, so there are
    // three attempts in total. On false, callers clear startListener and started.
    private fun tryRestart(): Boolean {
        val instance = TVCore.getInstance()
        instance.quit()
        serverFuture?.cancel(true)
        tvbusAccount.login()
        return if (restartCount < maxRetries) {
            L.info("Restart server >>> ${maxRetries - restartCount}")
            submitRun()
            true
        } else {
            L.warn("Do not restart !!!")
            false
        }
    }

    private fun submitRun() {
        started = true
        serverFuture = serverExecutor.submit(this)
    }

    // Binding port 0 lets the OS pick a free port; the socket is closed so TVCore can bind that
    // port itself.
    private fun findFreePort(): Int {
        val socket = ServerSocket(0)
        val port = socket.localPort
        socket.close()
        return port
    }

    /**
     * 释放整个生命周期
     */
    fun shutdown() {
        // Play is stopped first so its stop command can still reach the core, or be queued, before
        // the server quits.
        stopPlay()
        stopServer()
        play = null
        startListener = null
        tvbusAccount.dispose()
    }

    fun setCredentials(product: String, username: String, password: String) {
        tvbusAccount.setCredentials(product, username, password)
    }

    /**
     * @param urls 每一个都是一个DoH服务器的url
     * 例：
     *  腾讯        http://119.29.29.29/d?dn={hostname}
     *  Cloudflare  https://1.0.0.1/dns-query
     */
    fun setDohServers(vararg urls: String) {
        dohUrls = urls.toList()
        dnsDetector = HttpsDnsDetector(context, *(dohUrls?.mapNotNull {
            try {
                val uri = Uri.parse(it)
                HttpsDns(uri.host ?: it, it)
            } catch (e: Exception) {
                null
            }
        }?.toTypedArray() ?: arrayOf<DNS>())).also { it.detect() }
    }

    /**
     * @param maxRetries 服务启动最多可尝试的次数
     */
    fun setMaxRetries(maxRetries: Int) {
        this.maxRetries = maxRetries
    }

    /**
     * @param timeoutMs auth或mkbroker认证超时时间
     */
    fun setTimeoutMs(timeoutMs: Long) {
        this.timeoutMs = timeoutMs
    }

    /**
     * 启动服务
     *
     * @param listener 异步验证网络地址回调
     */
    fun startServer(listener: IStartListener?) {
        startListener = listener

        // 由检测结果中的DoH服务器地址生成循环迭代器
        dohIterator = dnsDetector?.let {
            // Only the HttpsDns entries returned by detect() are kept. dohIterator stays null when
            // setDohServers was never called.
            it.detect()
                ?.filterIsInstance<HttpsDns>()
                ?.map { dns -> dns.getUrl() }
                ?.toLoopListIterator()
                ?.apply { setLoop(true) }
        }

        restartCount = 0
        submitRun()
    }

    /**
     * 播放
     */
    fun startPlay(tvbusUrl: String, callback: IPlayListener) {
        // Only one Play exists at a time; the previous stream gets a stop, or a queued stop,
        // before being replaced.
        play?.stop()
        play = Play(tvbusUrl, callback)
        play?.start()
    }

    /**
     * 停止服务
     */
    fun stopServer() {
        // While runServer blocks, quit makes it return. Otherwise the pending or initialising task
        // is cancelled with interruption.
        if (running) {
            TVCore.getInstance().quit()
        } else {
            serverFuture?.cancel(true)
        }
    }

    /**
     * 停止播放
     */
    fun stopPlay() {
        play?.stop()
        play = null
    }

    fun setProxyEnabled(enabled: Boolean) {
        proxyEnabled = enabled
    }

    /**
     * 写到自定义线程里
     */
    override fun run() {
        try {
            val instance = TVCore.getInstance()
            restartCount++

            val enableProxy = java.lang.Boolean.parseBoolean(SysPropUtil.getProperty("persist.sys.enable_tb_proxy", "true"))
            // The proxy is used only when both the setter and the system property allow it.
            val useProxy = proxyEnabled && enableProxy

            // The proxy address wins when TvbusProxyManager has one; otherwise the current entry
            // of the resource list is used.
            val authUrl = (if (useProxy) TvbusProxyManager.authUrl ?: authUrls?.current() else authUrls?.current())
            val mkBrokerUrl = if (useProxy) TvbusProxyManager.mkbrokerUrl ?: mkbrokerUrls?.current() else mkbrokerUrls?.current()

            val enableDoh = java.lang.Boolean.parseBoolean(SysPropUtil.getProperty("persist.sys.enable_tb_doh", "true"))
            // The first attempt passes an empty DoH option. From restartCount 2 on, each attempt
            // takes the next detected DoH URL, or an empty string if none were detected.
            val usedDoh = if (!enableDoh || restartCount == 1) {
                ""
            } else {
                dohIterator?.next() ?: ""
            }

            L.info("============================================")
            L.info("   Start tvbus server")
            L.info("   authUrl         >>> $authUrl")
            L.info("   mkBrokerUrl     >>> $mkBrokerUrl")
            L.info("   username        >>> ${tvbusAccount.username}")
            L.info("   password        >>> ******")
            L.info("   num             >>> $restartCount")
            L.info("   doh             >>> $dohUrls")
            L.info("   used_doh        >>> $usedDoh")
            L.info("   enable_doh      >>> $enableDoh")
            L.info("   enable_proxy    >>> $enableProxy")
            L.info("   retry           >>> $maxRetries")
            L.info("   timeout         >>> $timeoutMs")
            L.info("============================================")

            // initCore前配置好账号地址等信息，支持动态配置地址
            instance.setAuthUrl(authUrl)
            instance.setMKBroker(mkBrokerUrl)
            instance.setUsername(tvbusAccount.username)
            instance.setPassword(tvbusAccount.password)

            val impl = TVListenerImpl()
            instance.setTVListener(impl)
            instance.setPlayPort(findFreePort())
            instance.setServPort(findFreePort())
            instance.setOption("doh_url", usedDoh)
            instance.setRunningMode(1)

            // 启动即监控认证
            val countDownLatch = CountDownLatch(1)
            // Drops the supervisor left from the previous attempt so that only one watches this
            // attempt's latch.
            workHandler.removeCallbacksAndMessages("supervisor")
            workHandler.postDelayed(0L, "supervisor") {
                val t = System.currentTimeMillis()
                // Blocks the handler thread until init returns or timeoutMs passes.
                val await = countDownLatch.await(timeoutMs, TimeUnit.MILLISECONDS)
                val cost = System.currentTimeMillis() - t
                if (!await) {
                    // Makes the listener ignore this attempt's late callbacks, so a handleInited
                    // arriving after the timeout cannot trigger a second restart.
                    impl.dispose()
                    L.warn("Tvbus init timeout")
                    startListener?.onTimeUpdate(
                        restartCount,
                        maxRetries,
                        timeoutMs,
                        tvbusAccount.username,
                        tvbusAccount.password
                    )

                    // 初始化认证超时，切换下个地址
                    authUrls?.next()
                    mkbrokerUrls?.next()
                    if (!tryRestart()) {
                        startListener = null
                        started = false
                    }
                } else {
                    L.info("Tvbus init cost >>> ${cost}ms")
                }
            }

            startListener?.onStartInfo(restartCount, maxRetries, tvbusAccount.username, tvbusAccount.password)

            val errno = instance.init(context)
            // Counted down whatever errno is, so the supervisor only measures whether init
            // returned within timeoutMs.
            countDownLatch.countDown()
            if (errno == 0) {
                // 初始化成功
                if (!initSucceeded || Thread.currentThread().isInterrupted) return

                // 阻塞并运行到quitCore
                L.info("Run server started")
                // Setting running before runServer makes later play commands run directly instead
                // of being queued.
                running = true
                instance.runServer()
                running = false
                L.info("Run server completed")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    val isRunningFlag get() = running

    val isStarted get() = started

    // Each attempt gets its own instance, so disposed and inited apply to one attempt only.
    private inner class TVListenerImpl(private val initCallback: ((Int, Int, Int, Int) -> Unit)? = null) : AbstractTvListener() {

        private var disposed = false
        private var inited = false

        public override fun handleInited(
            auth: Int,
            mkcache: Int,
            tvcore: Int,
            extraErrno: Int
        ) {
            if (disposed) return
            if (inited) return
            // Only the first inited callback for this attempt is handled.
            inited = true

            L.info("============================================")
            L.info("On tvbus inited")
            val instance = TVCore.getInstance()
            L.info("   version         >>> ${instance.version}")
            L.info("   auth            >>> $auth, ${TVCore.getInstance().err2String(auth)}")
            L.info("   mkcache         >>> $mkcache, ${TVCore.getInstance().err2String(mkcache)}")
            L.info("   tvcore          >>> $tvcore, ${TVCore.getInstance().err2String(tvcore)}")
            L.info("   extraErrno      >>> $extraErrno")
            L.info("   startListener   >>> $startListener")
            L.info("============================================")

            initCallback?.invoke(auth, mkcache, tvcore, extraErrno)
            startListener?.onProgressInfo(
                restartCount,
                maxRetries,
                auth,
                mkcache,
                tvcore,
                extraErrno,
                tvbusAccount.username,
                tvbusAccount.password
            )
            // Success needs both auth and mkcache to be 0; tvcore and extraErrno are only logged
            // and reported.
            initSucceeded = (auth == 0 && mkcache == 0)

            // 初始化认证失败，切换下个地址
            if (auth != 0) authUrls?.next()
            if (mkcache != 0) mkbrokerUrls?.next()

            // The decision is posted to workHandler, so it runs after any supervisor task already
            // on that thread.
            workHandler.post {
                // 初始化失败，处理重试机制
                if (!initSucceeded) {
                    if (!tryRestart()) {
                        startListener = null
                        started = false
                    }
                } else {
                    // Queued play commands run on success, and the start listener is released
                    // because start-up is over.
                    play?.flushPending()
                    startListener = null
                    started = false
                }
            }
        }

        public override fun handlePrepared(flvUrl: String?, hlsUrl: String?) {
            if (disposed) return
            // The FLV address is preferred and reported as type 0; HLS is reported as type 1.
            when {
                flvUrl != null -> play?.onPlayPrepared(flvUrl, 0)
                hlsUrl != null -> play?.onPlayPrepared(hlsUrl, 1)
            }
        }

        public override fun handleQuit(errno: Int) {
            if (disposed) return
            L.info("Server quited >>> $errno")
        }

        public override fun handleStart(address: String, mkcache: String, what: Int) {
            if (disposed) return
            super.handleStart(address, mkcache, what)
        }

        public override fun handleStop(errno: Int, extraErrno: Int) {
            if (disposed) return
            // A nonzero errno is passed on as a play error; a clean stop only clears the pending
            // play timeout.
            if (errno != 0) {
                play?.onPlayError(errno, extraErrno)
            } else {
                play?.cancelTimeout()
            }
        }

        fun dispose() {
            disposed = true
        }
    }

    private inner class Play(private val tvbusUrl: String, private val listener: IPlayListener) {
        /**
         * Holds the start and stop commands issued before the server runs; they are replayed in
         * FIFO order.
         */
        private val pendingActions: Queue<() -> Unit> = LinkedList()

        private fun runOrQueue(block: () -> Unit) {
            // Queued actions run later on the handler thread inside flushPending, not on the
            // caller's thread.
            if (running) block() else pendingActions.add(block)
        }

        fun onPlayError(errno: Int, extraErrno: Int) {
            L.info("On play error >>> errno: $errno, extraErrno: $extraErrno")
            // Removes the timeout so onMessage does not also fire for a stream that has already
            // failed.
            workHandler.removeCallbacksAndMessages("play")
            listener.onProgress(errno, extraErrno)
        }

        fun onPlayPrepared(url: String, type: Int) {
            L.info("On play prepared >>> url: $url, type: $type")

            // 准备完成后清除超时任务
            workHandler.removeCallbacksAndMessages("play")
            listener.onStatus(url, type)
        }

        fun cancelTimeout() {
            workHandler.removeCallbacksAndMessages("play")
        }

        fun flushPending() {
            L.info("On server inited")
            // Drains the queue until poll returns null, running each command in the order it was
            // added.
            pendingActions.poll()?.let { action ->
                action()
                while (true) {
                    pendingActions.poll()?.invoke() ?: break
                }
            }
        }

        fun start() {
            runOrQueue {
                // listener.position is used as the delay in milliseconds before onMessage fires; a
                // value of 0 or less sets no timeout.
                val timeout = listener.position
                L.info("Start play >>> tvbusUrl: $tvbusUrl, timeout: $timeout")

                val instance = TVCore.getInstance()
                instance.start(tvbusUrl)
                if (timeout > 0) {
                    workHandler.removeCallbacksAndMessages("play")
                    // Fires only if onPlayPrepared, onPlayError or cancelTimeout has not removed
                    // the "play" token first.
                    workHandler.postDelayed(timeout, "play") {
                        listener.onMessage(tvbusUrl)
                    }
                }
            }
        }

        fun stop() {
            runOrQueue {
                L.info("Stop play >>> $tvbusUrl")
                val instance = TVCore.getInstance()
                instance.stop()
            }
        }
    }
}
