/*
 * Keeps one binding to ProxyDaemonService and hands out Proxy and Preloader clients, each wrapping
 * a remote object fetched from the service by its tag. Clients made before the service connects
 * wait in queues until onServiceConnected attaches them. On disconnect they are detached and
 * queued again, so the next connection re-attaches them. init stores its bind action so binderDied
 * can replay it. Proxy.agent sends a play request now or once attached, and delivers the given url
 * unchanged if no agented url arrives within 3000 ms.
 */
package com.xyz.module.playproxy

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import com.xyz.base.utils.L
import java.util.concurrent.atomic.AtomicBoolean

object ProxyServiceHelper
{
    // The caller gets a usable object either way; until it is attached, its calls reach no remote
    // preloader and do nothing.
    fun createPreloader(tag: String): Preloader
    {
        val preloader = Preloader(tag)
        if (proxyService == null)
        {
            mPreloadersWaitingServiceConnected.add(preloader)
        }
        else
        {
            preloader.attach(proxyService!!)
            mAttachedPreloaders.add(preloader)
        }
        return preloader
    }

    // Same queue-or-attach rule as createPreloader; a detached Proxy answers with defaults such as
    // false and the empty string.
    fun createProxy(tag: String): Proxy
    {
        val proxy = Proxy(tag)
        if (proxyService == null)
        {
            mProxiesWaitingServiceConnected.add(proxy)
        }
        else
        {
            proxy.attach(proxyService!!)
            mAttachedProxies.add(proxy)
        }
        return proxy
    }

    fun init(context: Context)
    {
        // Only the first call binds, since pendingInit is never cleared; later calls return even
        // if they pass a different context.
        if (pendingInit != null)
        {
            return
        }

        // Kept so the binding can be redone when the service process dies
        val action = {
            if (null == proxyService?.asBinder() || !proxyService!!.asBinder().isBinderAlive)
            {
                val intent = Intent(context, ProxyDaemonService::class.java)
                context.bindService(intent, impl, Context.BIND_AUTO_CREATE)
                L.log("Start to bind ProxyDaemonService.")
            }
        }
        // Stored before it runs so binderDied can replay it with the same context.
        pendingInit = action
        action.invoke()
    }

    private var proxyService: IProxyService? = null
    // Clients created before the service is connected; attached in onServiceConnected
    private val mPreloadersWaitingServiceConnected: MutableList<Preloader> by lazy {
        mutableListOf<Preloader>()
    }
    private val mProxiesWaitingServiceConnected: MutableList<Proxy> by lazy {
        mutableListOf<Proxy>()
    }

    private var pendingInit: (() -> Unit)? = null

    // Clients attached to the current service; queued again when the connection is lost
    private val mAttachedPreloaders = mutableListOf<Preloader>()
    private val mAttachedProxies = mutableListOf<Proxy>()

    private val impl = object : ServiceConnection, IBinder.DeathRecipient
    {
        override fun binderDied()
        {
            // The death link is made again on the new binder in onServiceConnected.
            proxyService?.asBinder()?.unlinkToDeath(this, 0)
            pendingInit?.invoke()
        }

        override fun onServiceConnected(name: ComponentName?, service: IBinder?)
        {
            // Linking here lets a dying service process trigger binderDied and a rebind.
            service?.linkToDeath(this, 0)
            proxyService = IProxyService.Stub.asInterface(service)

            mProxiesWaitingServiceConnected.forEach{
                it.attach(proxyService!!)
            }
            mAttachedProxies.addAll(mProxiesWaitingServiceConnected)
            // Clearing the queue stops these proxies from being attached twice on a later connect.
            mProxiesWaitingServiceConnected.clear()

            mPreloadersWaitingServiceConnected.forEach {
                it.attach(proxyService!!)
            }
            mAttachedPreloaders.addAll(mPreloadersWaitingServiceConnected)
            mPreloadersWaitingServiceConnected.clear()
        }

        override fun onServiceDisconnected(name: ComponentName?)
        {
            // Moving detached clients back to the waiting queues lets the next onServiceConnected
            // attach them to fresh remote objects.
            proxyService = null
            mAttachedProxies.forEach { it.detach() }
            mAttachedPreloaders.forEach { it.detach() }
            mProxiesWaitingServiceConnected.addAll(mAttachedProxies)
            mAttachedProxies.clear()
            mPreloadersWaitingServiceConnected.addAll(mAttachedPreloaders)
            mAttachedPreloaders.clear()
        }
    }



    class Proxy(private val tag: String)
    {
        private val mHandler: Handler by lazy {
            Handler(Looper.getMainLooper())
        }

        fun agent(url: String, onGotProxyUrl: (String) -> Unit)
        {
            // The timeout and the remote callback share this flag, so whichever sets it first is
            // the only one to call onGotProxyUrl.
            val invoked = AtomicBoolean(false)
            // This drops the fallback of any earlier agent call on this Proxy, so that earlier
            // call may never get a url.
            mHandler.removeCallbacksAndMessages(null)
            // Falls back to the original url if no agented url arrives in time
            mHandler.postDelayed({
                if (invoked.compareAndSet(false, true))
                {
                    onGotProxyUrl(url)
                }
            }, 3000)

            val f: () -> Unit = {
                proxy?.startPlay(url, object : IAgentCallback.Stub()
                {
                    override fun onMessage(agentedUrl: String)
                    {
                        // Cancels the pending fallback once an agented url arrives.
                        mHandler.removeCallbacksAndMessages(null)
                        if (invoked.compareAndSet(false, true))
                        {
                            onGotProxyUrl(agentedUrl)
                        }
                    }
                })
            }

            if (null != proxy)
            {
                f.invoke()
            }
            else
            {
                // Only the latest deferred request is kept. The 3000 ms timer still starts now, so
                // if attach comes 5000 ms later, the caller has already got the original url and
                // the agented url is ignored.
                pendingAgent = f
            }
        }

        fun isPlaying(): Boolean = proxy?.isPlaying?:false

        fun setLooping(loop: Boolean) = proxy?.setLooping(loop)?:Unit

        fun setMuted(muted: Boolean) = proxy?.setMuted(muted)?:Unit

        fun getVersion(): String = proxy?.version?:""

        fun getPlayerInfo(): String = proxy?.playerInfo?:""

        fun isBuffering(): Boolean = proxy?.isBuffering?:false

        /**
         * Runs the deferred agent request against the newly fetched remote proxy.
         */
        fun attach(proxyService: IProxyService)
        {
            proxy = proxyService.getProxy(tag)
            if (pendingAgent != null)
            {
                pendingAgent!!.invoke()
                pendingAgent = null
            }
        }

        fun stop() = proxy?.stop()?:Unit

        fun detach()
        {
            // pendingAgent is kept, so a request deferred before detach still runs on the next
            // attach.
            proxy = null
        }

        private var proxy: IProxy? = null

        private var pendingAgent: (() -> Unit)? = null
    }

    class Preloader(private val tag: String)
    {
        fun attach(proxyService: IProxyService)
        {
            preloader = proxyService.getPreloader(tag)
        }

        fun detach()
        {
            preloader = null
        }

        @Throws(RemoteException::class)
        fun preload(url: String, startPosition: Long, size: Int) = preloader?.preload(url, startPosition, size)?: Unit

        @Throws(RemoteException::class)
        fun stop() = preloader?.stop()?:Unit

        private var preloader: IPreloader? = null
    }
}
