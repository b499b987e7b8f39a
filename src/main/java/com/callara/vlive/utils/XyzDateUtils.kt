package com.callara.vlive.utils

import java.text.SimpleDateFormat
import java.util.concurrent.ConcurrentHashMap

object XyzDateUtils {
    private val formatCache: MutableMap<String, SimpleDateFormat> = ConcurrentHashMap()

    /**
     * One formatter per pattern, created once; each caller gets its own copy.
     */
    fun getFormatter(format: String): SimpleDateFormat {
        return formatCache.getOrPut(format) { SimpleDateFormat(format) }.clone() as SimpleDateFormat
    }
}
