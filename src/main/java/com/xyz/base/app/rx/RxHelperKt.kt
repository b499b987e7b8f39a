/*
 * Extension that attaches RetryWithDelay through retryWhen, so errors accepted by func are retried
 * after retryDelayMillis.
 */
@file:JvmName("RxHelperKt")

package com.xyz.base.app.rx

import io.reactivex.Flowable

/**
 * 带延迟的重试机制
 * 如果想带延迟的retry,需要使用这个方法
 *
 * ->由使用方决定，哪些需要重试
 * func返回true，则可重试，否则不可重试
 */
fun <T> Flowable<T>.retryWithDelay(maxRetries: Int, retryDelayMillis: Long, func: (Throwable) -> Boolean): Flowable<T> {
    return retryWhen(RetryWithDelay(maxRetries, retryDelayMillis, func))
}
