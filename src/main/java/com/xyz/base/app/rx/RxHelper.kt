/*
 * Supplies FlowableTransformers for compose that move subscription work and downstream delivery
 * onto the given schedulers. The default pairs the io scheduler for subscribing with the Android
 * main thread for observing.
 */
package com.xyz.base.app.rx

import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.reactivestreams.Publisher

object RxHelper {
    /**
     * 默认的线程
     * 订阅io线程，观察者android主线程
     */
    fun <T> defaultSchedulers(): FlowableTransformer<T, T> {
        return schedulers(Schedulers.io(), AndroidSchedulers.mainThread())
    }

    // 自定义的线程
    fun <T> schedulers(subscribeScheduler: Scheduler?, observeScheduler: Scheduler?): FlowableTransformer<T, T> {
        return object : FlowableTransformer<T, T> {
            override fun apply(flowable: Flowable<T>): Publisher<T> {
                var returnFlowable = flowable
                // A null scheduler skips that step, so passing null for both returns the flowable
                // unchanged.
                if (subscribeScheduler != null) {
                    val subFlowable = returnFlowable.subscribeOn(subscribeScheduler)
                    if (subFlowable != null) {
                        returnFlowable = subFlowable
                    }
                }
                // observeOn is applied after subscribeOn, so only the later operators and the
                // subscriber run on observeScheduler.
                if (observeScheduler != null) {
                    val obsFlowable = returnFlowable.observeOn(observeScheduler)
                    if (obsFlowable != null) {
                        returnFlowable = obsFlowable
                    }
                }
                return returnFlowable
            }
        }
    }
}
