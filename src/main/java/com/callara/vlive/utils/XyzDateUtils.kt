package com.callara.vlive.utils

import java.text.SimpleDateFormat
import java.util.concurrent.ConcurrentHashMap

object XyzDateUtils {
    private val formatCache: MutableMap<String, SimpleDateFormat> = ConcurrentHashMap()

    /**
     * One formatter per pattern, created once and shared by every caller.
     */
    fun getFormatter(format: String): SimpleDateFormat {
        return formatCache.getOrPut(format) { SimpleDateFormat(format) }
    }
}
