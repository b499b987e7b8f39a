package com.xyz.aaaservice.support

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Process
import android.os.RemoteException
import androidx.collection.ArrayMap
import com.xyz.aaaservice.bean.AuthResult
import com.xyz.aaaservice.service.IAAAService
import com.xyz.aaaservice.service.IAuthListener
import com.xyz.base.utils.L

object AAAManager : IAAAService.Stub(), ServiceConnection, IBinder.DeathRecipient {
    /**
     * Created on first use; remote results arriving on binder threads are posted through it to the
     * main thread.
     */
    private val handlerLazy by lazy {
        Handler(Looper.getMainLooper())
    }

    private val handler get() = handlerLazy

    // Invoked to bind the remote service again after its binder died.
    private lateinit var bindService: () -> Unit

    /**
     * Null until onServiceConnected runs; forwarding methods then do nothing or return null.
     */
    private var service: IAAAService? = null

    /**
     * Holds at most one deferred action; onServiceConnected runs it and then clears it.
     */
    private var pendingOnConnect: (() -> Unit)? = null

    /**
     * Keyed by product code; onServiceConnected re-registers every entry after each new
     * connection.
     */
    private val delegates = hashMapOf<String, DelegateAuthListener>()

    // Drops the local delegate kept for this product.
    override fun login(productCode: String) {
        delegates.remove(productCode)
    }

    override fun logout(productCode: String) {
        this.service?.logout(productCode)
    }

    @Throws(RemoteException::class)
    override fun reset() {
        this.service?.reset()
    }

    /**
     * Removes the listener with this tag from every delegate, then forwards the call and ignores
     * any remote failure.
     */
    override fun setConfig(tag: String) {
        delegates.values.forEach {
            it.removeListener(tag)
        }
        this.service?.run {
            try {
                setConfig(tag)
            } catch (th: Throwable) {
            }
        }
    }

    /**
     * The first listener for a product creates and stores a delegate, and the remote calls are
     * skipped while no service is connected, so onServiceConnected registers it later. Later
     * listeners only join the existing delegate, which replays its last result to them.
     */
    override fun registerListener(productCode: String, listener: IAuthListener) {
        if (!delegates.containsKey(productCode)) {
            service?.login(productCode)
            val delegate = DelegateAuthListener()
            delegate.addListener(listener)
            service?.registerListener(productCode, delegate)
            delegates[productCode] = delegate
        } else {
            delegates[productCode]!!.addListener(listener)
        }
    }

    override fun disconnect() {
        this.service?.run {
            try {
                disconnect()
            } catch (th: Throwable) {
            }
        }
    }

    override fun getAuthInfo(productCode: String): String? {
        return try {
            this.service?.run {
                // This return leaves getAuthInfo directly; a missing service or any thrown error
                // gives null.
                return getAuthInfo(productCode)
            }
        } catch (th: Throwable) {
            null
        }
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        service.linkToDeath(this, 0)
        this.service = asInterface(service)
        // Re-register every known delegate with the freshly connected service, before the deferred
        // action registers its own, so that no delegate is registered twice.
        delegates.forEach {
            this.service!!.login(it.key)
            this.service!!.registerListener(it.key, it.value)
        }
        pendingOnConnect?.invoke()
        pendingOnConnect = null
    }

    /**
     * While disconnected, this replaces any earlier pending action, so only the last one runs on
     * connect.
     */
    fun runWhenConnected(func: () -> Unit) {
        if (service != null) {
            func()
        } else {
            pendingOnConnect = func
        }
    }

    /**
     * Binds the launcher program's AAA service when that program is installed; binderDied binds
     * it again the same way. Returns whether the program is installed.
     */
    fun bind(context: Context): Boolean {
        if (!isServiceInstalled(context)) return false
        // The stored closure keeps only the application context, so binderDied can bind again
        // without the caller's context.
        val app = context.applicationContext
        bindService = {
            app.bindService(Intent(IAAAService::class.java.name).setPackage("com.callara.launcher.aaaservice"),
                    this, Context.BIND_AUTO_CREATE)
        }
        bindService()
        return true
    }

    fun isServiceInstalled(context: Context): Boolean {
        return kotlin.runCatching {
            context.packageManager.getPackageInfo("com.callara.launcher.aaaservice", PackageManager.GET_ACTIVITIES)
        }.isSuccess
    }

    fun getAuthResult(productCode: String): AuthResult? {
        return kotlin.runCatching {
            // Any exception while parsing yields null.
            getAuthInfo(productCode).let(AuthResult::fromSerializableString)
        }.getOrNull()
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        L.log("AAAService disconnected: $name")
    }

    fun unbind(context: Context) {
        try {
            service?.asBinder()?.unlinkToDeath(this, 0)
            // After this, a new connection re-registers nothing until listeners register again;
            // exceptions such as unbinding while unbound are ignored.
            delegates.clear()
            context.unbindService(this)
        } catch (ignore: Exception) {
        }
    }

    override fun binderDied() {
        L.log("AAAService died and rebind now....")
        // Relies on bind having set bindService, which it does before any connection can link to
        // death.
        bindService()
    }

    /**
     * One remote listener per product that passes each result to local listeners, keyed by tag, so
     * a repeated tag replaces the earlier listener.
     */
    class DelegateAuthListener : IAuthListener.Stub() {
        private val listeners: MutableMap<String, IAuthListener> = ArrayMap()
        private var lastResult: AuthResult? = null

        // Registers a listener and replays the last known result to it.
        @Synchronized
        @Throws(RemoteException::class)
        fun addListener(authListener: IAuthListener) {
            val tag: String = authListener.tag()
            listeners[tag] = authListener
            lastResult?.also {
                authListener.onAuthResult(it.toSerializableString())
            }
        }

        @Synchronized
        fun removeListener(tag: String) {
            listeners.remove(tag)
        }

        override fun tag(): String = "DelegateAuthListener-" + Process.myPid()

        @Synchronized
        override fun onAuthResult(authResult: String) {
            // Caches the parsed result, then posts each delivery so listeners run on the main
            // thread.
            lastResult = AuthResult.fromSerializableString(authResult)
            for (listener in listeners.values) {
                handler.post {
                    listener.onAuthResult(authResult)
                }
            }
        }
    }
}
