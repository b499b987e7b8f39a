/*
 * Reports whether the active network is connected and is Ethernet or Wi-Fi.
 */
package com.callara.vlive.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * The type of the active network, for the play log.
 */
object NetStateUtils {

    /**
     * Null when there is no service, no active network or it is not connected, so both checks then
     * return false.
     */
    private fun activeType(context: Context): Int? {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.takeIf { it.isConnected }?.type
    }

    fun isEthernet(context: Context): Boolean = activeType(context) == ConnectivityManager.TYPE_ETHERNET

    fun isWifi(context: Context): Boolean = activeType(context) == ConnectivityManager.TYPE_WIFI
}
