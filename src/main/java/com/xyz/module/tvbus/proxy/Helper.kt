/*
 * Helper extensions capitalise each piece of a split string, walk a throwable to the deepest cause
 * in its chain, and wrap a function in a Flowable that calls it on each subscription.
 */
package com.xyz.module.tvbus.proxy

import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.util.Locale

object Helper {
    /**
     * 字符串首字母大写处理函数
     * @param split 分隔符
     */
    fun String.firstCharUpperCaseSplitBy(split: String): String = this.run {
        // Pieces are rejoined with the same separator and empty pieces kept, so with "_" the input
        // "hello__WORLD" becomes "Hello__World".
        split(split).joinToString(split) {
            it.run {
                if (isEmpty()) this
                else substring(0, 1).uppercase(Locale.getDefault()) + substring(1).lowercase(Locale.getDefault())
            }
        }
    }

    /**
     * 寻找真正的Exception来源
     */
    fun Throwable.rootCauseOfSelf(): Throwable {
        // With no cause this returns itself; otherwise it follows cause links until the last one.
        var throwable: Throwable = this
        this.cause?.run {
            throwable = this
            while (throwable.cause != null) {
                throwable = throwable.cause!!
            }
        }
        return throwable
    }

    /**
     * 功能函数:将方法转换为Flowable(只取用一次)
     */
    fun <T : Any> toFlowable(block: () -> T): Flowable<T> = emitOnce(block)

    /**
     * 功能函数, 只执行一次
     */
    private fun <T : Any> emitOnce(function: () -> T) = Flowable.create<T>({
        // 捕获结果
        runCatching(function).apply {
            // A success sends the value and completes; a failure sends only onError. T is non-null
            // because RxJava rejects null values in onNext.
            if (isSuccess) {
                // 发送结果
                it.onNext(getOrThrow())
                // 结束信息流
                it.onComplete()
            }
            exceptionOrNull()?.let { e -> it.onError(e) }
        }
        // 取用一次
    }, BackpressureStrategy.BUFFER)
}
