/*
 * Tracks whether a set of hosts can be reached, keeps one record per host in an app-private file
 * whose lines are encrypted with the device MAC, and re-tests each host on a timer. addCheck and
 * addCheckWithDurations merge a record into the shared connectivities list under the object's
 * class lock, flush it to the file and schedule a test on the "host-trigger" handler thread. When
 * a delay fires, the single-thread executor runs testHost, writes OK or BAD back through the file
 * and notifies listeners, while the handler posts the next round after the state's expiry. A
 * per-host Token in tokens marks the current schedule, so outdated messages and results are
 * dropped. init must run first, because it sets the file that every sync and flush uses.
 */
package com.xyz.module.connchecker

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.SparseLongArray
import androidx.annotation.IntDef
import androidx.core.util.keyIterator
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.L
import com.xyz.base.utils.SysPropUtil
import com.xyz.base.utils.isIp
import com.xyz.module.playproxy.ProxyServiceHelper
import java.io.File
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.Retention
import kotlin.annotation.Target
import kotlin.math.max
import kotlin.math.min

object HostConnectivityManager {
    const val HOST_STATE_UNKNOWN = 0
    const val HOST_STATE_OK = 1
    const val HOST_STATE_BAD = 2

    /**
     * Lint-checked int type limited to the three HOST_STATE_* values.
     */
    @IntDef(HOST_STATE_UNKNOWN, HOST_STATE_OK, HOST_STATE_BAD)
    @Target(AnnotationTarget.FUNCTION, AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER)
    @Retention(AnnotationRetention.RUNTIME)
    annotation class HostState

    @SuppressLint("SimpleDateFormat")
    class HostConnectivity {
        /**
         * Decrypts one file line with the device MAC and expects six comma fields in toString
         * order: host, state, timestamp, expires, failedAt, verifiedAt. A missing field or a
         * non-numeric value throws, and syncFromFile then drops the line.
         */
        constructor(line: String) {
            val parts = EncodeUtil.desDecrypt(DeviceUtil.getMacAddress(), line).split(",")
            host = parts[0]
            state = parts[1].toInt()
            timestamp = parts[2].toLong()
            expires = parseExpires(parts[3])
            failedAt = parts[4].toLong()
            verifiedAt = parts[5].toLong()
        }

        constructor(pHost: String, pExpire: SparseLongArray, pState: Int, pTimestamp: Long, pVerifiedAt: Long, pFailedAt: Long) {
            host = pHost
            state = pState
            expires = pExpire
            timestamp = pTimestamp
            verifiedAt = pVerifiedAt
            failedAt = pFailedAt
        }

        var host: String
            private set
        /**
         * Holds one of the HOST_STATE_* values, or whatever integer was read from the file.
         */
        var state: Int
            private set

        /**
         * Time the current state began; scheduleTest waits until timestamp plus expireForState.
         */
        var timestamp: Long = 0
            private set
        /**
         * Set to now only by addCheck; test results copy it unchanged, so isStale counts from the
         * last registration.
         */
        var verifiedAt: Long = 0L
            private set

        /**
         * SparseLongArray.get returns 0 when the state has no entry, which makes the next test due
         * at once.
         */
        val expireForState
            get() = expires[state]

        /**
         * Maps a state constant to how long that state is trusted, in milliseconds.
         */
        private var expires = SparseLongArray()

        /**
         * This is both the plaintext that flushToFile encrypts and the text that expires() splits
         * apart.
         */
        override fun toString(): String {
            return "$host,$state,$timestamp," +
                    "${expires.stringify()},$failedAt,$verifiedAt"
        }

        /**
         * Stays -1 unless the state is BAD; it keeps the time of the first failure across
         * consecutive BAD results.
         */
        var failedAt: Long = -1
            private set

        /**
         * More than 2 days (172,800,000 ms) since verifiedAt; trim then drops the host.
         */
        val isStale: Boolean
            get() = (System.currentTimeMillis() - verifiedAt) > 2 * 24 * 60 * 60 * 1000L

        /**
         * BAD for more than 1 day (86,400,000 ms); a failedAt of -1 never counts.
         */
        val isFailedTooLong: Boolean
            get() = failedAt > 0 && (System.currentTimeMillis() - failedAt) > 24 * 60 * 60 * 1000L

        /**
         * Example: "a.b[OK]"; a state outside the constants is printed as its number.
         */
        fun toLogString(): String {
            return "$host[${
                when (state) {
                    HOST_STATE_UNKNOWN -> "Unknown"
                    HOST_STATE_OK -> "OK"
                    HOST_STATE_BAD -> "Bad"
                    else -> state
                }
            }]"
        }
    }

    /**
     * Host to its current Token. Replacing or removing the entry makes pending messages and
     * running tests for the old token give up.
     */
    private val tokens = ConcurrentHashMap<String, Token>()

    /**
     * Pairs of tag and callback, guarded by the class lock.
     */
    private val listeners = mutableListOf<Pair<Any, (String, Int) -> Unit>>()

    private lateinit var hostConnectivitiesFile : File

    private var debugEnabled = false

    /**
     * Compared by identity only; future keeps the executor task so a newer schedule can cancel it.
     */
    private class Token(var future : Future<*>? = null)

    /**
     * The system property is read again on every call, so logging can be toggled at runtime.
     */
    fun isLogEnabled() = debugEnabled || SysPropUtil.getProperty("persist.sys.l_log", "false").toBoolean()

    private fun logVerbose(msg: String) { if (isLogEnabled()) L.verbose(msg) }
    private fun logDebug(msg: String) { if (isLogEnabled()) L.debug(msg) }
    private fun logInfo(msg: String) { if (isLogEnabled()) L.info(msg) }
    private fun logWarning(msg: String) { if (isLogEnabled()) L.warn(msg) }
    private fun logError(msg: String) { if (isLogEnabled()) L.error(msg) }

    /**
     * Example: "1:60000|2:5000" gives {1→60000, 2→5000}. Segments without ':' are skipped and
     * empty text yields an empty array, while a non-numeric part throws.
     */
    private fun parseExpires(text : String): SparseLongArray {
        val list = text.split("|")
            .filter { it.contains(":") }
            .map {
                val parts = it.split(":")
                parts[0].toInt() to parts[1].toLong()
            }
        return SparseLongArray().also {
            list.forEach {
                pair ->
                it.put(pair.first, pair.second)
            }
        }
    }

    // Serializes as "state:expire|state:expire|..."
    private fun SparseLongArray.stringify(): String {
        // Keys come out in ascending order, for example {0→300, 1→600} gives "0:300|1:600"; an
        // empty array gives "".
        return keyIterator().asSequence().asIterable().joinToString("|") { "$it:${this.get(it)}" }
    }

    /**
     * expires is private to HostConnectivity, so a fresh array is rebuilt by splitting toString
     * and parsing its fourth field.
     */
    private fun HostConnectivity.expires(): SparseLongArray {
        val list = toString().split(",")
        return if (list.size >= 4) parseExpires(list[3]) else SparseLongArray()
    }

    /**
     * Removes stale and long-failed records in place, then hands their names to removeHosts, which
     * posts the token and schedule cleanup to the handler rather than doing it now.
     */
    private fun MutableList<HostConnectivity>.trim(): MutableList<HostConnectivity> {
        val iterator = this.iterator()

        var removeConns = mutableListOf<HostConnectivity>()
        while (iterator.hasNext()) {
            val host = iterator.next()
            if (host.isFailedTooLong || host.isStale) {
                iterator.remove()
                removeConns.add(host)
            }
        }

        if (removeConns.isNotEmpty()) {
            logWarning("Trim HostConnectivity >>> ${removeConns.joinToString { it.toLogString() }}")
            removeHosts(*removeConns.map { it.host }.toTypedArray())
        }

        return this
    }

    /**
     * The file is treated as the source of truth: lines that fail to decrypt or parse are silently
     * dropped, the survivors are trimmed and then replace the list contents. Callers run this
     * under runSynchronized.
     */
    private fun MutableList<HostConnectivity>.syncFromFile() {
        hostConnectivitiesFile
            .readLines()
            .mapNotNull { try {
                HostConnectivity(it)
            } catch (e: Exception) {
                null
            } }
            .toMutableList().trim().also { list ->
                clear()
                addAll(list)
                logInfo("Sync connectivities from file >>> ${joinToString { it.toLogString() }}")
            }
    }

    /**
     * Trims the receiver in place before writing, so expired records disappear from both the list
     * and the file.
     */
    private fun MutableList<HostConnectivity>.flushToFile() {
        val l = mutableListOf<HostConnectivity>()
        trim().also { l.addAll(it) }
        logInfo("Flush list to file >>> ${l.joinToString { it.toLogString() }}")
        // writeText replaces the whole file, and every line is re-encrypted with the device MAC;
        // if encryption fails (e.g. a MAC shorter than eight characters) the file is left as is.
        try {
            hostConnectivitiesFile.writeText(
                "${l.joinToString("\n") {
                    EncodeUtil.desEncrypt(DeviceUtil.getMacAddress(), it.toString())
                }}\n")
        } catch (e: Exception) {
            logError("Flush list to file >>> Err: $e")
        }
    }

    /**
     * Compound read-modify-write steps go through runSynchronized, which holds the class lock
     * rather than the list's own lock.
     */
    private val connectivities = Collections.synchronizedList(mutableListOf<HostConnectivity>())

    /**
     * A single thread means host tests run one at a time; ensureExecutor replaces it if it was
     * shut down.
     */
    private var executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Created and started on first use. Scheduling, addCheck and removeHosts bodies all run on
     * this one thread, which orders them.
     */
    private val triggerHandler: Handler by lazy {
        HandlerThread("host-trigger").also { it.start() }.let {
            Handler(it.looper)
        }
    }

    private val proxy by lazy {
        // The speed test is no playlist, so only the udp proxy is used for it (the m3u8 flag off).
        ProxyServiceHelper.createProxy("host_test").also { it.setLooping(false) }
    }

    private fun scheduleTest(host: HostConnectivity) {
        // Wait until the current state expires; hosts in the unknown state are tested right away.
        val fixedTimeout = if (host.state != HOST_STATE_UNKNOWN)
            // Example: state OK, expiry 60000, timestamp 10 s ago gives min(60000, 50000) = 50000
            // ms. An overdue record gives 0, and a timestamp in the future is capped at the full
            // expiry.
            max(0L, min(host.expireForState, host.timestamp + host.expireForState - System.currentTimeMillis()))
        else 0L
        val token = Token()
        // The previous token's running test is cancelled; its pending messages fail their identity
        // check and stop on their own.
        tokens.remove(host.host)?.future?.cancel(true)
        tokens[host.host] = token
        postTestDelayed(host.host, fixedTimeout, token)
    }

    private fun ensureExecutor(): ExecutorService {
        if (executor.isShutdown) {
            executor = Executors.newSingleThreadExecutor()
        }

        return executor
    }

    /**
     * The token is checked both before and after the test, so a result is thrown away if the host
     * was rescheduled or removed meanwhile.
     */
    private fun postTest(host : String, token : Token) {
        token.future = ensureExecutor().submit(Runnable {
            if (token != tokens[host]) return@Runnable

            val success = testHost(host)

            if (token != tokens[host]) {
                logDebug("Token(new: old: ${Integer.toHexString(tokens[host].hashCode())}, " +
                        "${Integer.toHexString(token.hashCode())}) has updated." +
                        " abort Test($host, $success)")
                return@Runnable
            }

            logDebug("Test result >>> $host, $success, token(${Integer.toHexString(token.hashCode())})")

            connectivities.runSynchronized {
                // The file is re-read first so records written by other paths are not overwritten
                // with old copies.
                syncFromFile()
                val state = if (success) HOST_STATE_OK else HOST_STATE_BAD
                mapAll {
                    if (it.host == host) {
                        // timestamp restarts now and verifiedAt is kept. failedAt is -1 on
                        // success, kept if the host was already BAD, and set to now otherwise.
                        // Example: BAD at t1 and BAD again at t2 keeps t1, so isFailedTooLong
                        // counts from the first failure.
                        HostConnectivity(
                            host, it.expires(), state,
                            System.currentTimeMillis(), it.verifiedAt,
                            if (state != HOST_STATE_BAD) -1
                            else if (it.state == HOST_STATE_BAD) it.failedAt else System.currentTimeMillis()
                        )
                    } else it
                }
                flushToFile()

                // Callbacks run on the executor thread while the class lock is held, using a
                // snapshot of the listener list. A host that trim just removed gets no callback.
                listeners.toList().onEach { listener ->
                    connectivities.firstOrNull { it.host == host }?.state?.let { state ->
                        listener.second.invoke(host, state)
                    }
                }
            }
        })
    }

    /**
     * The message carries the token as obj, so removeCallbacksAndMessages(token) cancels exactly
     * this schedule's pending message before a new one is posted.
     */
    private fun postTestDelayed(host : String, delay : Long, token: Token) {
        val fixedToken = token
        triggerHandler.removeCallbacksAndMessages(fixedToken)
        triggerHandler.sendMessageDelayed(Message.obtain(triggerHandler) {
            if (tokens[host] != fixedToken) {
                logDebug("Token(now:${Integer.toHexString(tokens[host].hashCode())} " +
                        "old: ${Integer.toHexString(token.hashCode())}) of $host has changed. Abort")
                return@obtain
            }

            // The test runs asynchronously, so the state read below to choose the next delay may
            // still be the one from before this result.
            postTest(host, fixedToken)
            connectivities.runSynchronized {
                syncFromFile()
                firstOrNull { it.host == host }?.let {
                    // The chain continues only while the host is still in the file; once it is
                    // removed, no further message is posted.
                    postTestDelayed(host, it.expireForState, fixedToken)
                }
            }
        }.apply { obj = token }, delay)
        logDebug("Post test $host after $delay with token(${Integer.toHexString(token.hashCode())})")
    }

    /**
     * Returns true only if the connection opens and the body is read without an exception. IP
     * hosts first ask the proxy for a local URL and wait up to 3 s; without an answer the original
     * http URL is used.
     */
    private fun testHost(host : String): Boolean {
        try {
            var jsonStr : String
            var url = "http://${host}/speedtest?mac=${DeviceUtil.getMacAddress()}"
            var countDownLatch : CountDownLatch
            // Matching hosts are reached over http through the local proxy, the rest over https.
            if (host.isIp()) {
                countDownLatch = CountDownLatch(1)
                proxy.agent(url) {
                    url = it
                    countDownLatch.countDown()
                }
                countDownLatch.await(3, TimeUnit.SECONDS)
            } else {
                url = "https://${host}/speedtest?mac=${DeviceUtil.getMacAddress()}"
            }
            countDownLatch = CountDownLatch(1)
            val connection = URL(url).openConnection()
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            logVerbose("Test host[$host] >>> Connect to $url")
            connection.connect()

            // The body is only logged; no content is parsed. An HTTP error status makes
            // getInputStream throw, which counts as a failure.
            jsonStr = connection.getInputStream().use { it.readBytes() }.toString(Charsets.UTF_8).trim()
            (connection as? HttpURLConnection)?.disconnect()
            logVerbose("Test host[$host] >>> $url: $jsonStr")
            countDownLatch.countDown()
            countDownLatch.await(3, TimeUnit.SECONDS)
        } catch (e : Exception) {
            logError("Test host[$host] >>> Err: $e")
            return false
        } finally {
            // Runs on both paths, so the lazy proxy is created even for https hosts.
            proxy.stop()
        }
        return true
    }

    /**
     * Posted to the handler so loading and scheduling run on the same thread as every later
     * schedule. Each stored host gets a test, with the delay taken from its remaining expiry.
     */
    fun start(){
        triggerHandler.postDelayed({
            connectivities.syncFromFile()
            logDebug("Local host connectivities log: ")
            connectivities.forEachIndexed { index, hostConnectivity ->
                if (index == 0) {
                    // With a single record only the "┌" line is printed.
                    logDebug("   ┌ $hostConnectivity")
                } else if (index == connectivities.lastIndex) {
                    logDebug("   └ $hostConnectivity")
                } else {
                    logDebug("   ├ $hostConnectivity")
                }

            }
            val copy = mutableListOf<HostConnectivity>().apply { addAll(connectivities) }
            for (i in 0 until copy.size) {
                scheduleTest(copy[i])
            }
        }, 0L)
    }

    /**
     * Must be called before addCheck, start or removeHosts; it creates the file when missing,
     * initializes the proxy helper and then loads and schedules the stored hosts.
     */
    fun init(context : Context){
        hostConnectivitiesFile = File(context.filesDir, "host_connectivities").also {
            if (!it.exists()) {
                it.createNewFile()
            }
        }
        val weakContext = WeakReference(context)
        ProxyServiceHelper.init(context)
        start()
    }

    /**
     * BAD and UNKNOWN expiries default to okExpire, so addCheckWithDurations("h", 60000) trusts
     * every state for 60000 ms.
     */
    fun addCheckWithDurations(host : String,
                              okExpire: Long,
                              badExpire : Long = okExpire,
                              unknownExpire : Long = okExpire,
                              state : Int? = null,
                              refresh : Boolean = false
                              ){
        addCheck(host, SparseLongArray().apply {
            put(HOST_STATE_BAD, badExpire)
            put(HOST_STATE_OK, okExpire)
            put(HOST_STATE_UNKNOWN, unknownExpire)
        }, state, refresh)
    }

    /**
     * For a known host: expires is replaced, state changes only if one is given, timestamp
     * restarts only on refresh, and verifiedAt is always set to now. Without refresh the existing
     * test chain continues unchanged. A new host starts UNKNOWN unless a state is given and is
     * scheduled at once.
     */
    fun addCheck(host : String, expires: SparseLongArray, state : Int?, refresh: Boolean) {
        triggerHandler.post {
            connectivities.runSynchronized {
                syncFromFile()
                val old = firstOrNull { it.host == host }
                val msg = if (old != null) {
                    val newOne = HostConnectivity(host, expires,
                        state ?: old.state, if (refresh) System.currentTimeMillis() else old.timestamp,
                        System.currentTimeMillis(), if (state == null) old.failedAt else
                        if (state == HOST_STATE_BAD) {
                            if (old.state == HOST_STATE_BAD) old.failedAt else System.currentTimeMillis()
                        } else -1
                    )
                    replaceBy(newOne) { it.host == host }
                    flushToFile()

                    if (refresh) {
                        scheduleTest(newOne)
                    }

                    "but local host connectivity exist, and just update (${newOne.toLogString()})"
                } else {
                    val newConnectivity = HostConnectivity(host, expires,
                        state ?: HOST_STATE_UNKNOWN, System.currentTimeMillis(),
                        System.currentTimeMillis(), if (state == HOST_STATE_BAD) System.currentTimeMillis() else -1)
                    add(newConnectivity)
                    flushToFile()
                    scheduleTest(newConnectivity)
                    "and write host connectivity(${newConnectivity.toLogString()}) to local file and build test task"
                }

                logDebug("Added $host to check, $msg")
            }
        }
    }

    /**
     * Without a tag the callback itself becomes the tag, so it can be passed to removeListener
     * later.
     */
    fun addListener(listener: (String, Int) -> Unit, tag : Any?) {
        synchronized(HostConnectivityManager::class.java) {
            listeners.add((tag ?: listener) to listener)
        }
    }

    /**
     * Removes every pair whose tag is equal to the given one.
     */
    fun removeListener(tag : Any) = synchronized(HostConnectivityManager::class.java) {
        val iterator = listeners.iterator()

        val removed = mutableListOf<Pair<Any, (String, Int) -> Unit>>()
        while (iterator.hasNext()) {
            val listener = iterator.next()
            if (listener.first == tag) {
                iterator.remove()
                removed.add(listener)
            }
        }
    }

    /**
     * Tokens are dropped first so any test still running discards its result; the matching records
     * are then deleted and the file is rewritten.
     */
    fun removeHosts(vararg hosts : String) {
        triggerHandler.post {
            hosts.map { it to tokens.remove(it) }.forEach {
                triggerHandler.removeCallbacksAndMessages(it.first)
                it.second?.future?.cancel(true)
                logDebug("Remove ${it.first}[token: ${it.second?.let { token -> Integer.toHexString(token.hashCode()) } ?: -1}]")
            }
            connectivities.runSynchronized {
                val iterator = iterator()

                val removeConn = mutableListOf<HostConnectivity>()
                while (iterator.hasNext()) {
                    val host = iterator.next()
                    if (hosts.contains(host.host)) {
                        iterator.remove()
                        removeConn.add(host)
                    }
                }
                flushToFile()
            }
        }
    }

    /**
     * Every matching record is replaced, not just the first.
     */
    private fun MutableList<HostConnectivity>.replaceBy(hostConnectivity: HostConnectivity, block : (HostConnectivity) -> Boolean) {
        mapAll { if (block.invoke(it)) hostConnectivity else it }
    }

    /**
     * Uses the same class lock as the listener methods. The lock is reentrant, so nested calls on
     * the same thread do not block.
     */
    private fun<R> MutableList<HostConnectivity>.runSynchronized(block : MutableList<HostConnectivity>.() -> R) : R {
        synchronized(HostConnectivityManager::class.java) {
            return block.invoke(this)
        }
    }

    /**
     * Replaces records in place by index over the size taken at the start; the block must not add
     * or remove elements.
     */
    private fun MutableList<HostConnectivity>.mapAll(block : (HostConnectivity) -> HostConnectivity) {
        val count = size
        for (i in 0 until count) {
            set(i, block(get(i)))
        }
    }
}
