/*
 * Reads Android system properties by reflecting on the hidden SystemProperties class, looking up
 * its get method lazily on first use and then reusing it.
 */
package com.xyz.base.utils

import android.annotation.SuppressLint
import java.lang.reflect.Method

object SysPropUtil {
    private val getMethodLazy = lazy {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
    }
    private val setMethodLazy = lazy {
        Class.forName("android.os.SystemProperties").getMethod("set", String::class.java, String::class.java)
    }

    @JvmStatic
    @SuppressLint("PrivateApi", "MissingPermission")
    fun getProperty(key: String, defValue: String): String {
        try {
            // A null result, an empty string or any thrown error, including a missing class or
            // method, all give back defValue.
            val value = (getGetMethod().invoke(null, key) ?: defValue) as String
            if (value.isNotEmpty()) return value
        } catch (ignored: Throwable) {
        }
        return defValue
    }

    private fun getGetMethod(): Method = getMethodLazy.value
}
