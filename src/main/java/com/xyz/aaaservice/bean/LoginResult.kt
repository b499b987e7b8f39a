/*
 * Holds login tokens, a product list and timing data. equals, hashCode and toString are overridden
 * so the product array is compared, hashed and printed by content. time is compared with
 * SystemClock.elapsedRealtime in milliseconds, while expireTime is multiplied by 1000, so
 * expireTime is read as seconds.
 */
package com.xyz.aaaservice.bean

import android.os.SystemClock

import java.io.Serializable
import java.util.Arrays

data class LoginResult(
        val uid: Int,
        val cmsToken: String,
        val ezToken: String,
        val time: Long,
        val expireTime: Long,
        val productArray: Array<ProductInfo>
) : Serializable {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (null == other || LoginResult::class.java != other.javaClass) return false

        val that = other as LoginResult?

        if (uid != that!!.uid) return false
        if (cmsToken != that.cmsToken) return false
        if (ezToken != that.ezToken) return false
        if (time != that.time) return false
        if (expireTime != that.expireTime) return false
        return if (!Arrays.equals(productArray, that.productArray)) false else true
    }

    override fun hashCode(): Int {
        var result = uid
        result = 31 * result + cmsToken.hashCode()
        result = 31 * result + ezToken.hashCode()
        result = 31 * result + time.hashCode()
        result = 31 * result + expireTime.hashCode()
        result = 31 * result + Arrays.hashCode(productArray)
        return result
    }

    override fun toString(): String {
        return "LoginResult(uid=$uid, cmsToken=$cmsToken, ezToken=$ezToken, time=$time, expireTime=$expireTime, productArray=${productArray.contentToString()})"
    }

    fun getRemainingEffectiveTime(): Long {
        val now = SystemClock.elapsedRealtime()
        // Example: time 10000, expireTime 60 and now 40000 give 60000 minus 30000, so 30000 ms
        // remain; a negative result is clamped to 0.
        val result = expireTime * 1000 - (now - time)
        return if (result > 0) result else 0
    }

    fun isExpired(): Boolean {
        val now = SystemClock.elapsedRealtime()
        val expiredTime = time + expireTime * 1000
        // A time later than now also counts as expired, since elapsedRealtime restarts at boot.
        return time > now || expiredTime < now
    }

}
