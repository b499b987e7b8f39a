/*
 * Background service that checks online status through the auth service once a local ACTION
 * broadcast arrives and the enable_check_login_change resource is true, first at once and then
 * every ten minutes. Two error codes open the empty page with what set to 2 or 1, and arrival
 * there sets paused, so later checks return before making a request. onCreate registers the
 * receiver, and onDestroy unregisters it, drops pending handler callbacks and disposes outstanding
 * requests.
 */
package com.xyz.module.auth.ui

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.alibaba.android.arouter.facade.Postcard
import com.alibaba.android.arouter.facade.callback.NavCallback
import com.alibaba.android.arouter.launcher.ARouter
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.service.ServiceProvider
import com.xyz.base.service.svc.BadResponseException
import com.xyz.base.utils.L
import com.xyz.module.auth.R
import io.reactivex.disposables.CompositeDisposable

internal class AuthService : Service() {

    companion object {
        internal const val ACTION = "com.xyz.module.auth.START_CHECK_LOGIN_CHANGE"
    }

    private val handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Created lazily and first used by the registration in onCreate.
     */
    private val receiver by lazy {
        object : BroadcastReceiver(){
            override fun onReceive(context: Context?,intent: Intent?) {
                L.debug("Intent action >>> ${intent?.action}")
                when(intent?.action){
                    ACTION ->{
                        // Read on each broadcast, so when the flag is false the broadcast is only
                        // logged.
                        val enable = resources.getBoolean(R.bool.enable_check_login_change)
                        L.info("Enable check login change >>> $enable")
                        if (enable) schedulePeriodicCheck()
                    }
                }
            }
        }
    }

    /**
     * true 空白页面已打开，忽略check检测任务
     * false 可以继续check检测任务
     */
    private var paused = false

    private val compositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * Each call starts its own self-reposting chain, so two broadcasts produce two chains of
     * checks.
     */
    private fun schedulePeriodicCheck() {
        L.info("Check login change.")
        handler.post(object : Runnable {
            override fun run() {
                doCheckLoginChanged()
                // Reposts this same Runnable 600,000 ms later; the chain ends only when onDestroy
                // removes the handler's callbacks.
                handler.postDelayed(this, 10 * 60 * 1000)
            }
        })
    }

    private fun doCheckLoginChanged() {


        // A skipped check is still rescheduled, because run() reposts whether or not a request was
        // made.
        if(paused) {
            L.warn("Now checking is pause, ignore check")
            return
        }

        val disposable = ServiceProvider.getAuthService()
            .online()
            .compose(RxHelper.defaultSchedulers())
            .subscribe({
                L.info("Check login changed >>> OK")
            }, {
                // Only a BadResponseException with one of these two codes acts; other codes, other
                // errors and success just log or do nothing.
                if (it is BadResponseException) {
                    when(it.retCode){
                        "E200003" -> {
                            L.info("Check response tag fail")
                            navigateEmptyPageTwo()
                        }
                        "E100607" -> {
                            L.error("Login change")
                            navigateEmptyPageOne()
                        }
                    }
                }
            })

        compositeDisposable.add(disposable)
    }

    private fun navigateEmptyPageTwo(){
        // Cleared before navigating and set again only on arrival; these two methods are the only
        // places that set it false.
        this.paused = false
        ARouter.getInstance()
            .build("/auth/page/tv/empty")
            .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .withInt("what", 2)
            .withTransition(0, 0)
            .navigation(this, object : NavCallback(){
                override fun onArrival(postcard: Postcard?) {
                    paused = true
                }
            })
    }

    private fun navigateEmptyPageOne(){
        this.paused = false
        ARouter.getInstance()
            .build("/auth/page/tv/empty")
            .withFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .withInt("what", 1)
            .withTransition(0, 0)
            .navigation(this, object : NavCallback(){
                override fun onArrival(postcard: Postcard?) {
                    paused = true
                }
            })
    }

    override fun onBind(intent: Intent): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(
                receiver,
                IntentFilter(ACTION)
            )
    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(receiver)
        // Passing null removes every pending Runnable, ending all periodic check chains.
        handler.removeCallbacksAndMessages(null)
        compositeDisposable.dispose()
    }

}
