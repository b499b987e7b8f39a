/*
 * Runs a block on the main thread and blocks the caller until it returns. On the main thread the
 * block runs inline, since posting and then waiting there would never finish.
 */
package com.xyz.module.play.core

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch

private val mainHandler: Handler = Handler(Looper.getMainLooper())

fun <T> T.runOnMainThread(block: T.() -> Unit) {
    callOnMainThread(block)
}

fun <T, R> T.callOnMainThread(block: T.() -> R): R? {
    val value = this
    if (Looper.getMainLooper() == Looper.myLooper()) {
        return block(value)
    }
    val latch = CountDownLatch(1)
    var result: R? = null
    mainHandler.post {
        result = block(value)
        latch.countDown()
    }
    latch.await()
    return result
}
