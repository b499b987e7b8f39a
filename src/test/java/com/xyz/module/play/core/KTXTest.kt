/*
 * Checks that callOnMainThread runs its block on the main looper with the receiver as this and
 * returns the block's value, whether it is called on the main thread or from a worker.
 */
package com.xyz.module.play.core

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KTXTest {

    @Test
    fun callOnMainThreadRunsOnTheMainThreadAndReturnsItsValue() {
        assertEquals(Looper.getMainLooper(), "x".callOnMainThread { Looper.myLooper() })
        var result: Any? = null
        val worker = Thread { result = "abc".callOnMainThread { length to Looper.myLooper() } }
        worker.start()
        // The main looper runs posted work only when idled here, so it is drained between 10 ms
        // joins until the worker's call returns and the worker ends.
        while (worker.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            worker.join(10)
        }
        assertEquals(3 to Looper.getMainLooper(), result)
    }
}
