/*
 * Error consumer that accepts any throwable, even null, and does nothing.
 */
package com.callara.vlive.presenter

import io.reactivex.functions.Consumer

internal object NetSpeedErrorIgnorer : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
    }
}
