package com.xyz.base.utils

import android.util.Log

/**
 * The app's logger: every call writes one line to android.util.Log under [TAG] while
 * [config] is enabled. The many names are levels or shapes of the same line.
 */
object L {
    const val TAG = "L"

    class Config {
        @Volatile
        private var enabled = true

        fun isEnabled(): Boolean = enabled

        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }
    }

    @JvmStatic
    val config = Config()

    @JvmStatic
    fun setEnabled(enabled: Boolean) = config.setEnabled(enabled)

    private fun text(msg: Any?): String = if (msg is Throwable) Log.getStackTraceString(msg) else msg.toString()

    private fun format(fmt: String, args: Array<out Any?>): String =
        if (args.isEmpty()) fmt else try {
            String.format(fmt, *args)
        } catch (e: Exception) {
            fmt + " " + args.joinToString()
        }

    private fun write(priority: Int, msg: Any?) {
        if (config.isEnabled()) Log.println(priority, TAG, text(msg))
    }

    /** "Class.method(File:line)" of the code that called L */
    private fun caller(): String {
        val e = Throwable().stackTrace.firstOrNull { it.className != L::class.java.name } ?: return ""
        return "${e.className.substringAfterLast('.')}.${e.methodName}(${e.fileName}:${e.lineNumber})"
    }

    @JvmStatic fun v(msg: Any?) = write(Log.VERBOSE, msg)
    @JvmStatic fun verbose(msg: Any?) = write(Log.VERBOSE, msg)
    @JvmStatic fun d(msg: Any?) = write(Log.DEBUG, msg)
    @JvmStatic fun d(tag: String, msg: Any?) = write(Log.DEBUG, "$tag: ${text(msg)}")
    @JvmStatic fun debug(msg: Any?) = write(Log.DEBUG, msg)
    @JvmStatic fun logd(msg: Any?) = write(Log.DEBUG, msg)
    @JvmStatic fun debugFormat(fmt: String, vararg args: Any?) = write(Log.DEBUG, format(fmt, args))
    @JvmStatic fun i(msg: Any?) = write(Log.INFO, msg)
    @JvmStatic fun info(msg: Any?) = write(Log.INFO, msg)
    @JvmStatic fun log(msg: Any?) = write(Log.INFO, msg)
    @JvmStatic fun print(msg: Any?) = write(Log.INFO, msg)
    @JvmStatic fun logMessage(msg: Any?) = write(Log.INFO, msg)
    @JvmStatic fun logLine(msg: Any?) = write(Log.INFO, msg)
    @JvmStatic fun logChange(msg: Any?) = write(Log.INFO, msg)
    @JvmStatic fun notice(msg: Any?) = write(Log.INFO, msg)
    @JvmStatic fun r(msg: Any?) = write(Log.INFO, msg)
    @JvmStatic fun t(msg: Any?) = write(Log.INFO, msg)
    @JvmStatic fun dump(msg: Any?) = write(Log.INFO, msg)
    @JvmStatic fun logValues(msg: Any?) = write(Log.INFO, msg)
    @JvmStatic fun logList(list: List<*>?) = write(Log.INFO, list?.joinToString("\n"))
    @JvmStatic fun logAll(vararg msgs: Any?) = write(Log.INFO, msgs.joinToString())
    @JvmStatic fun logf(fmt: String, vararg args: Any?) = write(Log.INFO, format(fmt, args))
    @JvmStatic fun logFormat(fmt: String, vararg args: Any?) = write(Log.INFO, format(fmt, args))
    @JvmStatic fun printf(fmt: String, vararg args: Any?) = write(Log.INFO, format(fmt, args))
    @JvmStatic fun s(fmt: String, vararg args: Any?) = write(Log.INFO, format(fmt, args))
    @JvmStatic @JvmOverloads fun trace(msg: Any? = null) = write(Log.INFO, caller() + (msg?.let { " $it" } ?: ""))
    @JvmStatic fun w(fmt: String, vararg args: Any?) = write(Log.WARN, format(fmt, args))
    @JvmStatic fun warn(msg: Any?) = write(Log.WARN, msg)
    @JvmStatic fun warn(msg: Any?, tr: Throwable?) = write(Log.WARN, text(msg) + "\n" + Log.getStackTraceString(tr))
    @JvmStatic fun error(msg: Any?) = write(Log.ERROR, msg)
    @JvmStatic fun logError(tr: Throwable?) = write(Log.ERROR, tr)
    @JvmStatic fun errorFormat(fmt: String, vararg args: Any?) = write(Log.ERROR, format(fmt, args))
    @JvmStatic fun fatal(msg: Any?) = write(Log.ASSERT, msg)
}
