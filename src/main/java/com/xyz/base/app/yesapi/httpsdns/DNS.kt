package com.xyz.base.app.yesapi.httpsdns

import okhttp3.Dns
import java.net.InetAddress

/**
 * A named resolver that OkHttp can use directly.
 */
abstract class DNS : Dns {
    open fun getName(): String = getType()

    open fun getType(): String = javaClass.simpleName

    abstract override fun lookup(hostname: String): List<InetAddress>

    override fun toString(): String = getName()
}
