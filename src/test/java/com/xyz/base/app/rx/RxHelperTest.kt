/*
 * Checks two Rx helpers. defaultSchedulers must run upstream work off the main thread and deliver
 * on the main looper's thread. retryWithDelay resubscribes only for errors its predicate accepts,
 * up to a retry limit. The first test polls, idling the main looper until delivery or a
 * five-second deadline. The second counts the subscriptions made to a deferred source that always
 * fails.
 */
package com.xyz.base.app.rx

import android.os.Looper
import io.reactivex.Flowable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RxHelperTest {

    @Test
    fun defaultSchedulersWorkOnIoAndDeliverOnMain() {
        val mainThread = Looper.getMainLooper().thread
        var workThread: Thread? = null
        var deliveredOn: Thread? = null
        Flowable.fromCallable { workThread = Thread.currentThread(); 1 }
            .compose(RxHelper.defaultSchedulers())
            .subscribe { deliveredOn = Thread.currentThread() }
        val deadline = System.currentTimeMillis() + 5000
        // Work runs on another thread while delivery is queued on the main looper, so the loop
        // must both idle the looper and sleep until the value lands.
        while (deliveredOn == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertNotEquals(mainThread, workThread)
        assertEquals(mainThread, deliveredOn)
    }

    @Test
    fun retryWithDelayRetriesAcceptedErrorsUpToMaxRetries() {
        var subscriptions = 0
        // defer runs its block on every subscription, so subscriptions counts the first attempt
        // plus each retry.
        val source = Flowable.defer { subscriptions++; Flowable.error<Int>(IOException("down")) }
        source.retryWithDelay(3, 1) { it is IOException }.test()
            .awaitDone(5, TimeUnit.SECONDS)
            .assertError(IOException::class.java)
        // maxRetries 3: the first two errors are retried, the third is passed on
        assertEquals(3, subscriptions)

        subscriptions = 0
        // A predicate that rejects every error allows no retry: one subscription, then the
        // original IOException.
        source.retryWithDelay(3, 1) { false }.test()
            .awaitDone(5, TimeUnit.SECONDS)
            .assertError(IOException::class.java)
        assertEquals(1, subscriptions)
    }
}
