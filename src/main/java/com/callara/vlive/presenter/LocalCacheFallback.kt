/*
 * Acts as an RxJava error handler: it logs the failure, drops the throwable, and switches the
 * stream to the flowable given at construction.
 */
package com.callara.vlive.presenter

import com.callara.vlive.bean.XyzChannel
import com.xyz.base.utils.L
import io.reactivex.Flowable
import io.reactivex.functions.Function

internal class LocalCacheFallback(private val flowable: Flowable<List<XyzChannel>>) : Function<Throwable, Flowable<List<XyzChannel>>> {
    override fun apply(it: Throwable): Flowable<List<XyzChannel>> {
        L.log("发生错误，将从网络中获取频道数据")
        return flowable
    }
}
