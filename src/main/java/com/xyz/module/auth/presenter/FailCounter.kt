/*
 * Keeps a consecutive-failure count per tag in the "fail_count" preferences and turns it into a
 * lock time. The count and the time of its last write share one string, "<millis>|<count>", under
 * tag + "_count". failCount and lastFailTime parse its two halves. recordFail adds one, reset
 * writes zero, and remainingLockTime subtracts the time elapsed since the last write from the
 * duration for the current count.
 */
package com.xyz.module.auth.presenter

import android.content.Context

internal class FailCounter(context: Context, private val tag: String) {
    private val prefs by lazy { context.getSharedPreferences("fail_count", Context.MODE_PRIVATE) }

    /**
     * Maps failure counts to lock length in milliseconds; for example, 6 failures lock for 10
     * minutes and 10 or more lock for 4 hours.
     */
    private val lockDurations = mapOf(
            0..4 to 0L,
            5..5 to 3 * 60_000L,
            6..6 to 10 * 60_000L,
            7..7 to 30 * 60_000L,
            8..8 to 60 * 60_000L,
            9..9 to 2 * 60 * 60_000L,
            10..Int.MAX_VALUE to 4 * 60 * 60_000L
    )

    private fun failCount(): Int = prefs.getString(tag + "_count", "")?.let { v ->
        if (v.isNotEmpty()) {
            // A missing or non-numeric field falls back to 0.
            val count = v.split("|").getOrNull(1)?.toIntOrNull()
            count ?: 0
        } else {
            0
        }
    } ?: 0

    private fun lastFailTime(): Long = prefs.getString(tag + "_count", "")?.let { v ->
        if (v.isNotEmpty()) {
            val count = v.split("|").getOrNull(0)?.toLongOrNull()
            count ?: 0
        } else {
            0
        }
    } ?: 0

    private fun lockDuration(): Long = lockDurations
            .toList()
            .first { (range, _) -> failCount() in range }
            .second

    private fun saveFailCount(count: Int) {
        prefs.edit()
                .putString(tag + "_count", "${System.currentTimeMillis()}|$count")
                .apply()
    }

    fun recordFail() {
        saveFailCount(failCount() + 1)
    }

    fun remainingLockTime(): Long {
        // For example, 5 failures with the last one 60000 ms ago give 180000 - 60000 = 120000 ms
        // remaining.
        val rt = lockDuration() - (System.currentTimeMillis() - lastFailTime())
        return Math.max(0, rt)
    }

    fun reset() {
        // This also stamps the current time, but a count of 0 maps to a zero lock, so the
        // remaining time is 0.
        saveFailCount(0)
    }
}
