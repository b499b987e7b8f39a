/*
 * Holds module-wide state: an optional project-id provider, the application, and the last IP
 * lookup result, which init's asynchronous request fills in.
 */
package com.callara.vlive

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.callara.vlive.lib.R
import com.xyz.base.service.ServiceProvider
import com.xyz.base.service.locate.bean.IpApiBean
import com.xyz.module.connchecker.HostConnectivityManager
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

object TvLiveModule {

    private lateinit var application: Application
    private var projectIdProvider: (() -> String)? = null
    private var ipApiBean: IpApiBean? = null

    fun getIpApiBean() = ipApiBean

    fun setIpApiBean(ipApiBean: IpApiBean?) {
        this.ipApiBean = ipApiBean
    }

    /**
     * The provider wins when it is set. Otherwise the string resource is read, which needs init to
     * have set application first.
     */
    fun getProjectId(): String {
        projectIdProvider?.invoke()?.let { return it }
        return application.getString(R.string.vlive_project_id)
    }

    @SuppressLint("CheckResult")
    fun init(context: Context, projectIdProvider: (() -> String)?, locateResultCallback: ((IpApiBean) -> Unit)?) {
        TvLiveModule.projectIdProvider = projectIdProvider
        this.application = context.applicationContext as Application
        HostConnectivityManager.init(context)
        // The lookup gives up after 10 seconds without a result. On success the bean is stored
        // before the callback runs, on an IO thread rather than the main thread. Failures leave
        // ipApiBean unchanged.
        ServiceProvider.getLocateService().getIpInfo()
                .timeout(10L, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .subscribe({ ipApiBean ->
                    setIpApiBean(ipApiBean)
                    locateResultCallback?.invoke(ipApiBean)
                }, {

                })
    }
}
