/*
 * Drives retryWhen by checking each upstream error with func. A retryable error is answered with a
 * delayed timer emission, which resubscribes the source. Any other error, or one past the limit,
 * is passed on as the terminal error.
 */
package com.xyz.base.app.rx

import io.reactivex.Flowable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit
import org.reactivestreams.Publisher

/**
 * 可重试一定次数,并且每次重试时有延迟的Rx
 * 将这个对象放在retryWhen中
 * 只有返回true，才继续重试
 */
class RetryWithDelay(private val maxRetries: Int,
                     private val retryDelayMillis: Long,
                     private val func: (Throwable) -> Boolean) : Function<Flowable<Throwable>, Publisher<*>> {

    private var retryCount = 0

    override fun apply(throwableFlowable: Flowable<Throwable>): Publisher<*> {
        return throwableFlowable.flatMap { throwable ->
            if (func(throwable)) {
                // The count is incremented before the test, so maxRetries = 3 allows two retries:
                // counts 1 and 2 retry, and count 3 fails.
                if (++retryCount < maxRetries) {
                    // When this Observable calls onNext, the original Observable will be retried (i.e. re-subscribed).
                    throwable.printStackTrace()
                    return@flatMap Flowable.timer(retryDelayMillis, TimeUnit.MILLISECONDS)
                }
            }
            Flowable.error<Long>(throwable)
        }
    }
}
