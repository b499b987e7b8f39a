/*
 * Fetches the "live" product's configuration text, parses its key=value lines and replaces the
 * local "product_cfg" preferences with them, which is where getTvbusDohList reads. Reads return
 * null until a fetch succeeds, because the preferences handle is only set in the success callback.
 */
package com.callara.vlive

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import com.xyz.base.app.collect.CompositeExReporter
import com.xyz.base.service.ServiceProvider
import com.xyz.base.utils.L
import io.reactivex.android.schedulers.AndroidSchedulers

object LiveProductCfgManager {

    private var preferences: SharedPreferences? = null

    fun getTvbusDohList(): String? = preferences?.getString("tvbus_doh_list", null)

    @SuppressLint("CheckResult")
    fun init(context: Context) {
        ServiceProvider.getProductService()
            .getProducts("live")
            .map {
                // An empty result makes first() throw, which RxJava sends to the error callback
                // below.
                return@map it.result.first().extendData
            }.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ s ->
                // key=value lines; lines starting with '#' are comments
                val cfgMap = s.lines()
                    .map { it.trim() }
                    .filter { it.firstOrNull() != '#' }
                    .filter { it.contains("=") }
                    .map { it.split(*(arrayOf("=")), limit = 2) }
                    .map { it.get(0) to it.get(1) }
                    .toMap()
                // Each line is split at its first '=' only, so "k=a=b" gives k to "a=b". Whole
                // lines are trimmed but keys and values are not, so "k = v" stores key "k ". A
                // repeated key keeps its last value.
                preferences = context.getSharedPreferences("product_cfg", Context.MODE_PRIVATE)
                // Clearing first drops any key that is absent from the new text.
                preferences?.edit()?.clear()?.also { editor ->
                    L.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
                    L.info("Write product cfg to local")
                    cfgMap.forEach { (key, value) ->
                        L.info("$key >> $value")
                        editor.putString(key, value)
                    }
                    L.info(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
                }?.run {
                    apply()
                }
            }, {
                it.printStackTrace()
                CompositeExReporter.report(it)
            })
    }
}
