/*
 * Sends each received error to CompositeExReporter, for use as an RxJava error consumer.
 */
package com.callara.vlive.presenter

import com.xyz.base.app.collect.CompositeExReporter
import io.reactivex.functions.Consumer

internal object LocalChannelCategoriesErrorReporter : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        CompositeExReporter.report(t)
    }
}
