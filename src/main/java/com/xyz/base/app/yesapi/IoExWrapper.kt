/*
 * Wraps an IO failure with a request tag and stays an IOException; its message adds a URL path tag
 * to the cause's message, and get() returns the cause.
 */
package com.xyz.base.app.yesapi

import android.net.Uri
import com.xyz.base.utils.L
import java.io.IOException

class IoExWrapper(val url: String, causeEx: Throwable) : IOException(causeEx) {
    fun get(): Throwable = cause!!
    override fun getLocalizedMessage(): String = cause?.localizedMessage ?: ""
    override val message: String? get() = "${cause?.message} —— ${formatUrlTag()}"
    override fun printStackTrace() {
        L.error("PrintStackTrace from ${IoExWrapper::class.java.simpleName}")
        // Prints the wrapped cause's trace; this object's own trace is printed only when there is
        // no cause.
        cause?.printStackTrace() ?: super.printStackTrace()
    }

    override fun toString(): String = message ?: ""

    private fun formatUrlTag(): String {
        try {
            val uri = Uri.parse(url)
            return "[${uri.path?.replace("/", "_")}]"
        } catch (e: Exception) {
        }
        return url
    }
}
