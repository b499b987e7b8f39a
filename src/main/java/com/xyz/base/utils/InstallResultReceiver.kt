/*
 * Fans each received broadcast out to every lambda registered in a process-wide set that all
 * receiver instances share.
 */
package com.xyz.base.utils

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class InstallResultReceiver : BroadcastReceiver() {
    companion object {
        private val listeners = HashSet<(Context?, Intent?) -> Unit>()
        fun addListener(block: (Context?, Intent?) -> Unit) {
            listeners.add(block)
        }

        /**
         * Removal matches by lambda instance, so pass the same reference that was given to
         * addListener.
         */
        fun removeListener(block: (Context?, Intent?) -> Unit): Boolean {
            return listeners.remove(block)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        listeners.forEach {
            it.invoke(context, intent)
        }
    }
}
