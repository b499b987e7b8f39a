/*
 * Hands out one wrapper per preference file name, cached in a companion map, and reads or writes
 * long values in that private SharedPreferences file.
 */
package com.xyz.base.utils

import android.content.Context
import android.content.SharedPreferences

internal class SPUtils private constructor(context: Context, name: String) {
    private val sp: SharedPreferences = context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    /**
     * A missing key returns defval, which is -1 when the caller omits it.
     */
    @JvmOverloads
    fun getLong(key: String, defval: Long = -1): Long {
        return sp.getLong(key, defval)
    }


    fun putLong(key: String, value: Long) {
        sp.edit().putLong(key, value).apply()
    }

    companion object {

        private val instances = hashMapOf<String, SPUtils>()

        private fun isSpace(s: String?): Boolean {
            if (s == null) return true
            for (i in 0 until s.length) {
                if (!Character.isWhitespace(s[i])) return false
            }
            return true
        }

        @JvmOverloads
        fun getInstance(context: Context, spName: String = "spUtils"): SPUtils {
            // A blank or all-whitespace name such as "  " falls back to "spUtils", so it shares
            // the default file; a cached wrapper keeps the context it was first built with.
            val name = if (isSpace(spName)) "spUtils" else spName
            return  instances[name] ?: SPUtils(context, name).also {
                instances[name] = it
            }
        }
    }
}
