/*
 * Keeps an estimate of the server clock between logins. setServerTime records a server timestamp
 * together with the current SystemClock.elapsedRealtime value, and getServerTime adds the time
 * elapsed since then. getServerTimeSeconds treats that result as milliseconds and returns whole
 * seconds.
 */
package com.xyz.base.service.auth.api

import android.os.SystemClock

object ServerTimeHolder {
    /**
     * This stays null until the first login result is recorded, so both getters return null until
     * then.
     */
    private var serverTime: Long? = null
    private var baseElapsedTime = SystemClock.elapsedRealtime()

    fun getServerTime(): Long? {
        return serverTime?.let {
            val curElapsedTime = SystemClock.elapsedRealtime()
            // For example, if the time is set to 2,000,000 at elapsed 5,000 and read at elapsed
            // 8,000, this gives 2,003,000. getServerTimeSeconds then gives 2,003.
            it + (curElapsedTime - baseElapsedTime)
        }
    }

    fun getServerTimeSeconds(): Long? {
        return getServerTime()?.let { currentTimeMillis -> currentTimeMillis / 1000 }
    }

    /**
     * 这个接口请尽量不要被外面调用
     */
    internal fun setServerTime(time: Long) {
        SystemClock.elapsedRealtime()
        this.serverTime = time
        baseElapsedTime = SystemClock.elapsedRealtime()
    }
}
