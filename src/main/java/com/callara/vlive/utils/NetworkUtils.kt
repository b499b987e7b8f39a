/*
 * Estimates receive speed from the difference between successive computeSpeed calls, keeping the
 * previous time and kilobyte count as shared state. The first call only records a sample and
 * returns 0.
 */
package com.callara.vlive.utils

import android.content.Context
import android.net.TrafficStats
import android.os.Process

object NetworkUtils {
    private var lastTimeMillis: Long = -1
    private var lastRxKilobytes: Long = -1
    fun computeSpeed(context: Context): Long {
        if (lastTimeMillis >= 0 && lastRxKilobytes >= 0) {
            val currentTimeMillis = System.currentTimeMillis()
            val diffRxBytes = readRxKilobytes(context) - lastRxKilobytes
            val diffTime = currentTimeMillis - lastTimeMillis
            // Kilobytes go back to bytes and are divided by milliseconds; for example, 50 KB over
            // 500 ms gives 102 bytes per millisecond.
            val netSpeed = 1 * diffRxBytes * 1024.0f * 1.0f / diffTime
            lastTimeMillis = System.currentTimeMillis()
            lastRxKilobytes = readRxKilobytes(context)
            return netSpeed.toLong()
        }
        lastTimeMillis = System.currentTimeMillis()
        lastRxKilobytes = readRxKilobytes(context)
        return 0
    }

    /**
     * The per-uid counter only tests for support: UNSUPPORTED gives 0, otherwise the device-wide
     * total is returned in whole kilobytes.
     */
    fun readRxKilobytes(context: Context): Long {
        val uid = Process.myUid()
        val bytes = TrafficStats.getUidRxBytes(uid)
        return if (bytes == TrafficStats.UNSUPPORTED.toLong()) {
            0
        } else {
            TrafficStats.getTotalRxBytes() / 1024
        }
    }
}
