/*
 * Adapts a Kotlin callback to the remote listener interface: each serialized result is parsed and
 * passed on with the tag, and a null callback drops results.
 */
package com.xyz.aaaservice.support

import com.xyz.aaaservice.bean.AuthResult
import com.xyz.aaaservice.service.IAuthListener

open class DefaultAuthListener(private val tag: String,
                               private val callback: ((value: AuthResult, key: String) -> Unit)?)
    : IAuthListener.Stub() {

    override fun onAuthResult(authResultStr: String?) {
        callback?.invoke(AuthResult.fromSerializableString(authResultStr), tag)
    }

    override fun tag() = tag

}
