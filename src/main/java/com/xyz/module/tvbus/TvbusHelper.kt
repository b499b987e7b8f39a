/*
 * Connects the app to a TvBus binder service and forwards play and server commands to it. Commands
 * go through dispatch, which runs them at once when the binder is alive and otherwise queues them
 * until onServiceConnected drains the queue in order, so callers may issue commands before
 * bindService completes. PlayListener and ServerListener turn the service's binder callbacks into
 * overridable methods run on the main thread.
 */
package com.xyz.module.tvbus

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.xyz.base.utils.L
import com.xyz.module.tvbus.proxy.TvbusProxyManager
import java.util.LinkedList

object TvbusHelper: ServiceConnection{

    /**
     * Binder callback base: each callback is reposted to the main looper before calling the
     * matching open method, and only when it arrives off the main thread.
     */
    abstract class PlayListener constructor(private val timeout: Long = 5000) : IPlayListener.Stub(){

        private val handler by lazy { Handler(Looper.getMainLooper()) }

        private fun isNotMainThread() : Boolean{
            return Looper.getMainLooper() != Looper.myLooper()
        }

        final override fun onProgress(current: Int, total: Int) {
            if (isNotMainThread()){
                handler.post {
                    onProgress2(current, total)
                }
            }
        }

        final override fun onMessage(message: String?) {
            L.trace()
            if (message != null){
                if (isNotMainThread()){
                    L.trace()
                    handler.post {
                        onUrlReady(message)
                    }
                }
            }
        }

        final override fun onStatus(url: String?, status: Int) {
            if (url != null){
                if (isNotMainThread()){
                    handler.post {
                        onPlayStatus(url, status)
                        // Status 0 is reported as success and any other value as an error, after
                        // onPlayStatus has seen the raw code.
                        if (status == 0){
                            onPlaySuccess(url)
                        }else{
                            onPlayError(url)
                        }
                    }
                }
            }
        }

        /**
         * Hands the constructor timeout, 5000 by default, back to the service through this
         * callback.
         */
        final override fun getPosition(): Long {
            return timeout
        }

        final override fun onStop() {
            if (isNotMainThread()){
                handler.post {
                    onStopped()
                }
            }
        }

        open fun onProgress2(current: Int, total: Int){}
        open fun onUrlReady(url: String){}
        open fun onPlayError(url: String){}
        open fun onPlayStatus(url: String,status: Int){}
        open fun onPlaySuccess(url: String){}
        open fun onStopped(){}

    }

    /**
     * Each service callback is posted to TvbusHelper's main-thread handler; onStartInfo passes
     * only status as onStarted's index, onProgressInfo drops percent, addOn and data, and
     * onTimeUpdate reports its index as onFailed.
     */
    abstract class ServerListener : IStartListener.Stub(){

        final override fun onStartInfo(status: Int, percent: Int, code: String?, message: String?) {
            handler.post {
                onStarted(status)
            }
        }

        final override fun onProgressInfo(status: Int, percent: Int, failTime: Int, failCount: Int, wasteTime: Int, costTime: Int, addOn: String?, data: String?) {
            handler.post {
                onStats(status, failTime, failCount, wasteTime, costTime)
            }
        }

        final override fun onTimeUpdate(index: Int, status: Int, autoNotify:Long, addOn: String?, data: String?) {
            handler.post {
                onFailed(index)
            }
        }

        open fun onStarted(index: Int){}
        open fun onFailed(index: Int){}
        open fun onStats(index: Int, failTime: Int, failCount: Int, wasteTime: Int, costTime: Int){}

    }

    private var service: ITvBusService? = null

    /**
     * Commands waiting for a live binder, run first-in first-out by onServiceConnected.
     */
    private val doAfterBinds by lazy { LinkedList<(ITvBusService) -> Unit>() }

    private fun bindInternalService(context: Context) : Boolean{
        return try {
            context.bindService(Intent(context, TvbusService::class.java), this, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    private fun dispatch(function: ITvBusService.() -> Unit) {
        // A binder whose service process has died counts as unbound, so the command is queued
        // instead of sent to it.
        if (service?.asBinder()?.isBinderAlive == true){
            service?.function()
        }else{
            doAfterBinds.add(function)
        }
    }

    fun isRunning() : Boolean{
        // False when no service is bound as well as when it reports not playing.
        return service?.isPlaying() == true
    }

    fun startPlay(tvBusUrl: String, timeout: Long, onStatusCallback: ((url: String, status: Int) -> Unit)?, onUrlReadyCallback: ((url: String) -> Unit)?, onProgressCallback: ((current: Int, total: Int) -> Unit)?) {
        // Adapts the optional lambdas; success, error and stop events are not forwarded to them.
        startPlayWithListener(tvBusUrl, object : PlayListener(timeout){
            override fun onProgress2(current: Int, total: Int) {
                onProgressCallback?.invoke(current, total)
            }

            override fun onPlayStatus(url: String, status: Int) {
                onStatusCallback?.invoke(url, status)
            }

            override fun onUrlReady(url: String) {
                onUrlReadyCallback?.invoke(url)
            }
        })
    }

    fun startPlayWithListener(tvBusUrl: String, playListener: PlayListener){
        dispatch{
            registerListener(tvBusUrl, playListener)
        }
    }

    fun startServer(product: String, username: String, password: String, doh: String = "", initByProxy: Boolean = true, retry: Int = 5, timeout: Long = 60000, listener: ServerListener = object : ServerListener() {}) {
        dispatch{
            // Arguments follow the service method's order, which places doh, retry and timeout
            // before initByProxy, unlike this function's parameter order.
            play(product, username, password, doh, retry,timeout, initByProxy, listener)
        }
    }

    /**
     * 强制绑定本地Service
     *
     * @param context 上下文
     */
    fun bindService(context: Context) {
        TvbusProxyManager.init(context)
        TvbusProxyManager.start()
        // bindExternalService returns false, so the internal TvbusService is bound after the proxy
        // manager starts.
        val bindExternalService = bindExternalService(context)
        L.info("Bind external tvbus service >>> $bindExternalService")
        if (!bindExternalService){
            L.info("Bind internal tvbus service >>> ${bindInternalService(context)}")
        }
    }

    fun stopPlay(){
        dispatch{release()}
    }

    fun stopServer(){
        dispatch{stop()}
    }

    override fun onServiceDisconnected(name: ComponentName?) {

    }

    override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
        // A null binder leaves service null and the queued commands in place for a later
        // connection.
        service = binder?.let { ITvBusService.Stub.asInterface(it) }
        service?.let {
            var action = doAfterBinds.poll()
            while (action != null){
                // Each queued command runs on the connection callback's thread, in the order it
                // was dispatched.
                action.invoke(it)
                action = doAfterBinds.poll()
            }
        }
    }

    private fun bindExternalService(@Suppress("UNUSED_PARAMETER") context: Context): Boolean {
        return false
    }

}
