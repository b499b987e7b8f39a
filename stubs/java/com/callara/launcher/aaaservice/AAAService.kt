package com.callara.launcher.aaaservice

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import com.xyz.aaaservice.bean.AuthResult
import com.xyz.aaaservice.bean.LoginResult
import com.xyz.aaaservice.bean.ProductInfo
import com.xyz.aaaservice.service.IAAAService
import com.xyz.aaaservice.service.IAuthListener

/**
 * Stand-in for the AAA service of the launcher program (package com.callara.launcher.aaaservice),
 * which can't be had. It signs a product in for the device like the backend stand-in does: the
 * answer carries a user and tokens, but no valid days for the product, so it grants no product
 * time. Each listener registered for a product gets that answer; getAuthInfo returns it.
 */
class AAAService : Service() {
    private val results = mutableMapOf<String, String>()
    private val listeners = mutableMapOf<String, MutableMap<String, IAuthListener>>()

    private val binder = object : IAAAService.Stub() {
        override fun login(productCode: String) {
            val result = AuthResult("N000000", "ok", LoginResult(1000, "cms-token", "ez-token",
                SystemClock.elapsedRealtime(), 0, arrayOf(ProductInfo(productCode, 0))))
                .toSerializableString()
            results[productCode] = result
            listeners[productCode]?.values?.forEach { it.onAuthResult(result) }
        }

        override fun logout(productCode: String) {
            results.remove(productCode)
        }

        override fun reset() {
            results.clear()
        }

        override fun setConfig(tag: String) {}

        override fun registerListener(productCode: String, listener: IAuthListener) {
            // one listener per tag: a listener registered again replaces itself
            listeners.getOrPut(productCode) { mutableMapOf() }[listener.tag()] = listener
            results[productCode]?.let { listener.onAuthResult(it) }
        }

        override fun disconnect() {
            listeners.clear()
        }

        override fun getAuthInfo(productCode: String): String? = results[productCode]
    }

    override fun onBind(intent: Intent?): IBinder = binder
}
