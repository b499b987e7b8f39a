/*
 * Runs an external proxy process that relays a stream URL through a local port, and gives callers
 * a rewritten URL pointing at 127.0.0.1. start parses the URL, stops any earlier run and submits a
 * looping task to a single-thread executor. Each pass picks a remote UDP port, starts the process
 * through ProxyProcessExecutor, posts the callback once on the main thread and forwards the
 * process's error output. It then blocks until the process exits and restarts it a second later
 * while running is set. checkProxy runs the health check built in start at most once per ten
 * seconds on its own thread, and stop clears running, resets the process and interrupts the task.
 */
package com.xyz.module.playproxy

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.xyz.base.utils.L
import com.xyz.base.utils.SysPropUtil
import com.xyz.base.utils.isIpAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * 为视频代理提供支持，提供udp代理能力
 * 留了后门，可以通过设置persist.sys.udp_port/persist.sys.udp_ip来实现指定udp服务端的ip和端口
 */
class UdpProxy(private val context: Context, localPort: Int = 0) {

    /**
     * Set by each start and null until then, so checkProxy returns false before the first start.
     */
    private var healthChecker: (() -> Boolean)? = null
    /**
     * Written by the proxy task on each launch, so remotePort and remoteHost report the UDP
     * endpoint of the latest launch, not the URL's port.
     */
    var remotePort: Int = 0
        private set
    var remoteHost: String = ""
        private set
    private var proxyFuture: Future<*>? = null
    /**
     * True while a health check thread runs; that thread clears it when done.
     */
    private val checkingProxy = AtomicBoolean(false)
    /**
     * Starts at construction time, so the first check can run only ten seconds after the object is
     * created.
     */
    private val lastCheckTime = AtomicLong(System.currentTimeMillis())
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val executorService by lazy { Executors.newSingleThreadExecutor() }
    private val running = AtomicBoolean(false)
    /**
     * With localPort 0, a free port is found by binding a throwaway ServerSocket to port 0 and
     * closing it; being lazy, the port is chosen once, on first use in start, and reused by every
     * later start.
     */
    private val mLocalPort: Int by lazy {
        if (localPort == 0) {
            val socket = ServerSocket(0)
            val port = socket.localPort
            socket.close()
            port
        } else {
            localPort
        }
    }
    private val _proxyProcessExecutor by lazy {
        ProxyProcessExecutor(context)
    }

    /**
     * Returns true only when it launched a check: false if no checker exists yet, if under 10 000
     * ms passed since the last launch, or if a check is still in flight. A failed check resets the
     * process; an exception from that reset is caught and only logged.
     */
    fun checkProxy(): Boolean {
        if (healthChecker == null) return false
        val systemTime = System.currentTimeMillis()
        if (systemTime - lastCheckTime.get() < 10 * 1000) return false
        if (checkingProxy.get()) {
            L.warn("Checking proxy state")
            return false
        }

        Thread {
            L.debug("Start to check proxy state")
            val res = healthChecker?.invoke() ?: false
            if (!res) {
                val success = runCatching { _proxyProcessExecutor.resetProxy() }.isSuccess
                L.notice("Bad Proxy, destroy proxy process >>> $success")
            } else L.info("Good proxy !!")
            checkingProxy.set(false)
        }.start()
        checkingProxy.set(true)
        lastCheckTime.set(systemTime)

        return true
    }

    /**
     * Clearing running first makes the task loop stop after its current pass; cancel(true)
     * interrupts the task thread so it leaves a blocking wait.
     */
    private fun stopProxy() {
        running.set(false)
        L.info("set running >>> ${running.get()}")
        _proxyProcessExecutor.resetProxy()
        proxyFuture?.cancel(true)
        proxyFuture = null
        L.info("Stop proxy")
    }

    fun start(url: String, callback: Callback) {
        val uri = Uri.parse(url)
        val udpIP = SysPropUtil.getProperty("persist.sys.udp_ip", "")
        // A non-blank system property other than the text "null" overrides the URL host.
        val remoteHost = udpIP.takeUnless { it.isNullOrBlank() || "null".equals(udpIP, true) } ?: uri.host
        val remotePort = uri.port
        var cb: Callback? = callback
        val proxyUrl = url.replace(uri.authority ?: "", "127.0.0.1:$mLocalPort")
        val localHost = "127.0.0.1"

        // Runs after every launch attempt, failed or not. The callback fires only on the first
        // call, since cb is nulled, and is posted to the main thread after 16 ms (1000 / 60 in
        // integer division). It then blocks the task thread, reading error lines until a
        // timestamped "key derivation done" line or end of stream, then waiting for the process to
        // exit.
        fun releaseProcess() {
            cb?.also {
                handler.postDelayed({ it.onProxyReady(proxyUrl) }, 1000 / 60)
                cb = null
            }
            // Forward the proxy process log until key derivation is done
            _proxyProcessExecutor.process?.errorStream?.use { stream ->
                val reader = stream.bufferedReader()
                var msg = reader.readLine()
                while (msg != null) {
                    L.info("Proxy Log >>> $msg")
                    if (msg.matches(Regex("""\d+?/\d+?/\d+? \d+?:\d+?:\d+? key derivation done"""))) break
                    msg = reader.readLine()
                }
            }
            L.info("Wait for ${_proxyProcessExecutor.process} exit.")
            L.warn("${_proxyProcessExecutor.process} exit >>> ${_proxyProcessExecutor.waitForExit()}")
        }

        // The old run is stopped before the new URL is checked, so even a rejected URL ends the
        // previous proxy.
        stopProxy()

        // A host that is not an IP address is not proxied: the caller receives the original URL
        // unchanged and no task starts.
        if (remoteHost == null || !isIpAddress(remoteHost)) {
            L.log("Can't agent this url because its host does not a ip>>> $url")
            cb?.also {
                handler.postDelayed({ it.onProxyReady(url) }, 1000 / 60)
                cb = null
            }
            return
        }

        class ProxyTask(private val host: String, private val port: Int) : Runnable {
            override fun run() {
                // Holds the UdpProxy monitor for the whole loop.
                synchronized(this@UdpProxy) {
                    L.info("[${this@UdpProxy}] $remoteHost, $remotePort, $localHost, $mLocalPort, ${running.get()}")
                    while (running.get()) {
                        L.log(
                                "[${this@UdpProxy}]Proxy thread >>> ${Thread.currentThread()}, " +
                                        "isInterrupted: ${Thread.currentThread().isInterrupted}, " +
                                        "isAlive: ${Thread.currentThread().isAlive}"
                        )
                        try {
                            try {
                                val udpPort = SysPropUtil.getProperty("persist.sys.udp_port", "")
                                // Without the udp_port property the URL port picks the range: 8080
                                // gives a random port in 40011..40040, 8081 one in 50011..50018,
                                // and any other port, including -1 when the URL has none, falls
                                // back to 40011..40040. A new port is drawn on every restart.
                                val remotePort =
                                        if (udpPort.isNullOrBlank() || "null".equals(udpPort, true)) {
                                            when(port) {
                                                8080 -> (40011..40040).random()
                                                8081 -> (50011..50018).random()
                                                else -> (40011..40040).random()
                                            }
                                        } else udpPort.toInt()
                                this@UdpProxy.remotePort = remotePort
                                this@UdpProxy.remoteHost = host
                                val start = System.currentTimeMillis()
                                _proxyProcessExecutor.startProxy(
                                        remoteHost,
                                        remotePort,
                                        localHost,
                                        mLocalPort
                                )
                                val cost = System.currentTimeMillis() - start
                                L.log(
                                        "[${this@UdpProxy}]Start proxy process >>> cost=$cost, remoteHost=$remoteHost, remotePort=$remotePort, " +
                                                "localHost=$localHost, localPort=$mLocalPort, " +
                                                "${_proxyProcessExecutor.process}"
                                )
                            } catch (e: Exception) {
                                // Launch failures are only logged; the finally block still runs
                                // releaseProcess, so the callback still receives the proxy URL.
                                if (e is InterruptedException) {
                                    L.warn("${Thread.currentThread()} interrupted")
                                } else {
                                    L.error("${Thread.currentThread()} err >>> $e")
                                }
                            }
                        } finally {
                            releaseProcess()
                            if (!running.get()) {
                                L.notice("Running flag is false, stop proxy process")
                                _proxyProcessExecutor.resetProxy()
                                break
                            }
                            // A binary that is missing or exits at once is not restarted in a
                            // tight loop; stopProxy's interrupt ends the wait.
                            Thread.sleep(1000)
                        }
                    }
                }
            }
        }

        // running must be true before submit, or the task's loop would exit at once.
        running.set(true)
        proxyFuture = executorService.submit(ProxyTask(remoteHost, remotePort))
        // Fetches the proxy URL's path with only the session, ip and country parameters, using 3 s
        // connect and read timeouts; a missing parameter is appended as the text "null". Errors
        // other than a timeout, such as a refused connection, still count as healthy.
        healthChecker = {
            val token = uri.getQueryParameter("session")
            var path = proxyUrl.split("?").first()

            path += "?session=$token"
            path += "&ip=${uri.getQueryParameter("ip")}"
            path += "&country=${uri.getQueryParameter("country")}"

            val res = runCatching {
                val data = URL(path).openConnection().apply {
                    connectTimeout = 3000
                    readTimeout = 3000
                    connect()
                }.getInputStream().readBytes()
                L.log("Do http get by proxy >>> true, $path -> ${String(data)}")
            }

            res.onFailure { err ->
                L.log("Do http get by proxy >>> ${err !is SocketTimeoutException}, $path -> $err")
            }
            // Only a timeout counts as a bad proxy
            res.exceptionOrNull() !is SocketTimeoutException
        }
    }

    fun stop() {
        stopProxy()
    }

    /**
     * Serves as the instance tag in the task's log lines.
     */
    override fun toString(): String {
        return "${UdpProxy::class.java.simpleName}@${Integer.toHexString(hashCode())}"
    }

    /**
     * Receives the proxied URL, or the original URL when the host is not an IP address.
     */
    fun interface Callback {
        fun onProxyReady(url: String)
    }

}
