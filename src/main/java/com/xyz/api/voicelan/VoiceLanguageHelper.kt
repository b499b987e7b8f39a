package com.xyz.api.voicelan

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import com.callara.bootwizard.IVoiceLanguageService
import com.xyz.base.utils.AnyWhere
import com.xyz.base.utils.L

/**
 * Reads the voice language chosen in the boot-wizard program through its IVoiceLanguageService.
 * Each language read from it is stored as "DefaultVoiceLanguage", the default used while that
 * program is absent or not bound.
 */
@SuppressLint("StaticFieldLeak")
object VoiceLanguageHelper : ServiceConnection {

    const val SERVICE_PACKAGE = "com.callara.bootwizard"
    const val SERVICE_ACTION = "com.callara.bootwizard.IVoiceLanguageService"
    private const val STORE_KEY = "DefaultVoiceLanguage"

    private var context: Context? = null
    private var service: IVoiceLanguageService? = null
    private var bound = false
    private var onBindListener: (() -> Unit)? = null

    /** Binds the service; without the program nothing is bound and the stored default stays. */
    fun init(context: Context) {
        this.context = context.applicationContext ?: context
        if (bound) return
        bound = try {
            context.bindService(Intent(SERVICE_ACTION).setPackage(SERVICE_PACKAGE), this, Context.BIND_AUTO_CREATE)
        } catch (e: SecurityException) {
            L.warn("VoiceLanguageService not bound", e)
            false
        }
        L.info("VoiceLanguageService bound >>> $bound")
    }

    fun release(context: Context) {
        if (bound) context.unbindService(this)
        bound = false
        service = null
    }

    /** Called on the main thread each time the service connects. */
    fun setOnBindListener(listener: () -> Unit) {
        onBindListener = listener
    }

    /** The service's language, or the stored default ("" when none) if it can't answer. */
    fun getVoiceLanguage(): String {
        val language = try {
            service?.language
        } catch (e: Exception) {
            L.warn("VoiceLanguageService failed", e)
            null
        }
        val store = context?.let { AnyWhere(it, STORE_KEY) }
        if (!language.isNullOrEmpty()) {
            store?.value2 = language
            return language
        }
        return store?.value2 ?: ""
    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        service = IVoiceLanguageService.Stub.asInterface(binder)
        onBindListener?.invoke()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        service = null
    }
}
