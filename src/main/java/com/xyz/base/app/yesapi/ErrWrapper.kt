/*
 * Wraps a non-IO Throwable together with a request tag: the message joins the cause's message with
 * a tag built from the URL path, and get() returns the cause that was passed in.
 */
package com.xyz.base.app.yesapi

import android.net.Uri
import com.xyz.base.utils.L

class ErrWrapper(val url: String, causeEx: Throwable) : Error(causeEx) {
    fun get(): Throwable = cause!!
    override fun getLocalizedMessage(): String = cause?.localizedMessage ?: ""
    override val message: String? get() = "${cause?.message} —— ${formatUrlTag()}"
    override fun printStackTrace() {
        L.error("PrintStackTrace from ${ErrWrapper::class.java.simpleName}")
        cause?.printStackTrace() ?: super.printStackTrace()
    }

    override fun toString(): String = message ?: ""

    private fun formatUrlTag(): String {
        try {
            val uri = Uri.parse(url)
            // The slashes in the path become underscores, so a path of /api/list gives the tag
            // [_api_list], and a null path gives [null].
            return "[${uri.path?.replace("/", "_")}]"
        } catch (e: Exception) {
        }
        return url
    }
}
