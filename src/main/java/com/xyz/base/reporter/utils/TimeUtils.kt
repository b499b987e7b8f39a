package com.xyz.base.reporter.utils

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object TimeUtils {
    private const val DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss"

    /**
     * Today's clock time hour:minute:second.millis, in milliseconds since the epoch.
     */
    fun getTime(hour: Int, minute: Int, second: Int, millis: Int): Long {
        return Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, second)
            set(Calendar.MILLISECOND, millis)
        }.timeInMillis
    }

    /**
     * An empty pattern formats as yyyy-MM-dd HH:mm:ss.
     */
    fun formatTime(time: Long, pattern: String): String =
        SimpleDateFormat(pattern.ifEmpty { DEFAULT_PATTERN }, Locale.US).format(time)

    /**
     * Parses date with pattern; throws ParseException when it doesn't match.
     */
    fun parseToMillis(date: String, pattern: String): Long =
        SimpleDateFormat(pattern, Locale.US).parse(date)!!.time
}
