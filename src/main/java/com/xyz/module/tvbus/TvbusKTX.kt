/*
 * Calls TVCore's init, quit, run and setRunningMode through reflection, making each method
 * accessible before invoking it; any exception is printed and swallowed, so callers never see a
 * failure except through init's return value.
 */
package com.xyz.module.tvbus

import android.content.Context
import com.tvbus.engine.TVCore

/**
 * Returns the Int that init gives back, or -1 when lookup, access, the call or the Int cast
 * throws; getDeclaredMethod searches only the object's runtime class, not its superclasses.
 */
fun TVCore.init(context: Context) = try {
    this::class.java.getDeclaredMethod("init", Context::class.java)
        .apply { isAccessible = true }.invoke(this, context) as Int
} catch (e: Exception) {
    e.printStackTrace()
    -1
}

fun TVCore.quit() {
    try {
        this::class.java.getDeclaredMethod("quit")
            .apply { isAccessible = true }.invoke(this)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun TVCore.runServer() {
    try {
        this::class.java.getDeclaredMethod("run")
            .apply { isAccessible = true }.invoke(this)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun TVCore.setRunningMode(mode: Int) {
    try {
        this::class.java.getDeclaredMethod("setRunningMode", Int::class.java)
            .apply { isAccessible = true }.invoke(this, mode)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
