/*
 * Reads two base-URL string arrays from the app resources and passes each to loopListIterator.
 */
package com.callara.vlive.model

import android.content.Context
import com.callara.vlive.lib.R
import com.callara.vlive.utils.loopListIterator

object UrlManager {

    fun loadBaseUrls(context: Context) {
        val authBaseUrl = context.resources.getStringArray(R.array.tvbus_auth_base_url)
        // The !! throws a NullPointerException if loopListIterator returns null for either array.
        authBaseUrl.loopListIterator()!!
        val mkBrokerBaseUrls = context.resources.getStringArray(R.array.tvbus_mkbroker_base_url)
        mkBrokerBaseUrls.loopListIterator()!!
    }

}
