/*
 * Runs a native proxy binary, found under the app's lib directory, as a child process that
 * forwards a remote host and port to a local one with the -nocomp flag. Each start first destroys
 * the tracked process. Below Android N it then scans ps output for leftover copies of the binary
 * and kills them. PIDs of started processes are kept in a private preferences string set under
 * "pid": added on start, removed on stop, and cleared after a sweep. startProxy and resetProxy are
 * synchronized on the executor, so their stop, sweep and launch steps never interleave.
 */
package com.xyz.module.playproxy

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.core.content.edit
import com.xyz.base.utils.CommandUtil
import com.xyz.base.utils.L
import java.io.File
import java.io.IOException

/**
 * Proxy process executor
 */

class ProxyProcessExecutor(private val context: Context) {

    private val pidPreferencesLazy = lazy {
        context.getSharedPreferences("started_proxy", Context.MODE_PRIVATE)
    }

    private val proxyFileLazy = lazy {
        // Depth-first search that returns the first entry whose name without extension is
        // "libproxyv2". A plain file or an empty or unreadable directory ends that branch with
        // null.
        fun findProxyFile(entry: File): File? = when {
            entry.nameWithoutExtension == "libproxyv2" -> entry
            entry.listFiles().isNullOrEmpty() ->null
            else -> entry.listFiles()?.asSequence()?.mapNotNull { findProxyFile(it) }?.firstOrNull()
        }
        // From Lollipop on, the lib folder is looked up beside the APK path; earlier, in the
        // parent of filesDir.
        val proxyFile = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File(File(context.packageCodePath).parentFile, "lib").let { findProxyFile(it) }
        } else {
            File(context.filesDir.parentFile, "lib").let { findProxyFile(it) }
        }
        L.info("Proxy file >>> $proxyFile")

        proxyFile
    }

    private val pidPreferences by pidPreferencesLazy
    private val proxyFile by proxyFileLazy

    private fun parsePid(process: Process): Int {
        return try {
            // Reads the PID from the text of Process.toString(), so "Process[pid=1234,
            // hasExited=false]" gives 1234. Any other format, or a parse error, gives -1.
            Regex(".+\\[pid=([0-9]+).*]").find(process.toString())?.groupValues?.get(1)?.toInt() ?: -1
        } catch (t: Throwable) {
            t.printStackTrace()
            -1
        }
    }

    private fun destroyProcess(process: Process) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            process.destroyForcibly()
        } else {
            process.destroy()
        }
        // waitFor blocks until the process has exited, so the log line carries its exit code.
        try {
            L.warn("Destroy process >>> " + process + ", " + process.waitFor())
        } catch (e: Exception) {
            L.warn("Destroy process >>> " + e)
        }
    }

    private fun stopCurrentProcess() {
        process?.let { process ->
            destroyProcess(process)
            // The stored set is copied before it is changed, because the instance returned by
            // getStringSet must not be modified in place.
            val startedProcess = pidPreferences.getStringSet("pid", mutableSetOf())?.toMutableSet()?: mutableSetOf()
            startedProcess.remove(parsePid(process).toString())
            pidPreferences.edit {
                putStringSet("pid", startedProcess)

            }
            L.info("[${hashCode()}]Stop current process >>> $process")

        }
        // Cleared even when no process was running, so the property is null after every stop.
        this.process = null
    }

    private fun killLeakedProcesses() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            val pids = mutableListOf<Int>()
            val proxyBinaryFileName= proxyFile?.name
            pids += runCatching {
                val psStatus = CommandUtil.execCommand("ps", false, false)
                val psResultLines = psStatus.split("\n")
                // Index of the "PID" column in the header row. It falls back to column 1 when
                // there is no header or no such column.
                val pidIndex = psResultLines.firstOrNull()?.let { headLine ->
                    val index = headLine.split(" +".toRegex()).indexOfFirst { it.lowercase() == "pid" }
                    if (index < 0) 1 else index
                } ?: 1
                // Each row becomes ((pid, next column), last column). Only rows whose next column
                // equals 1 and whose last column contains the binary's name are kept. A row too
                // short for these indexes throws, which fails the whole scan.
                psResultLines.map { line ->
                    listOf(" +".toRegex().split(line).toList().let { it[pidIndex].toIntOrNull() to it[pidIndex +1].toIntOrNull() to it.last() })

                }.flatten().filter { it.first.first != null && it.first.second != null && it.first.second == 1 && proxyBinaryFileName!= null && it.second.contains(proxyBinaryFileName) }
                    .map {
                        it.first.first!!
                    }
            }.onFailure {
                it.printStackTrace()
            }.onSuccess {
                // Matches can be added both here and by the assignment above, so the list is
                // deduplicated with distinct() below.
                pids += it
            }.getOrNull() ?: pids

            if(pids.distinct().isEmpty()){
                L.info("No leaked proxy process")
            } else {
                L.warn("Leaked pid >>> " + pids.distinct().joinToString())
            }
            pids.distinct().forEach { pid ->
                if (CommandUtil.execCommand("kill $pid", false, false).isNotEmpty()) {// kill printed output: fall back to Process.killProcess
                    android.os.Process.killProcess(pid)
                    L.info("Kill process by android >>> " + pid)
                } else {
                    L.info("Kill process by cmd >>> " + pid)

                }

            }
            // The whole recorded set is dropped after a sweep, not only the killed PIDs.
            pidPreferences.edit {
                remove("pid")
            }
        }
    }


    var process: Process? = null
        private set

    @Synchronized
    @Throws(IOException::class)
    fun startProxy(
        remoteHost: String,
        remotePort: Int,
        localHost: String,
        localPort: Int) {
        // Stopping and sweeping come before exec, so at most one tracked proxy runs per executor.
        stopCurrentProcess()

        killLeakedProcesses()

        val command = buildString(){
            append(proxyFile)
            append(" -r $remoteHost:$remotePort")
            append(" -l $localHost:$localPort")
            append(" -nocomp" )
        }

        val newProcess = Runtime.getRuntime().exec(command)
        process = newProcess
        L.debug("Start proxy process >>> " + newProcess +", "+command)
        val startedProcess = pidPreferences.getStringSet("pid", mutableSetOf())?.toMutableSet()?: mutableSetOf()
        startedProcess.add(parsePid(newProcess).toString())
        pidPreferences.edit {
            putStringSet("pid", startedProcess)
        }

    }

    @Synchronized
    fun resetProxy() {
        stopCurrentProcess()
        killLeakedProcesses()
    }

    @Throws(InterruptedException::class)
    fun waitForExit(): Int {
        // Returns -1 when no process has been started. This method is not synchronized, so it can
        // wait while another thread restarts the proxy.
        return process?.waitFor() ?: -1
    }
}
