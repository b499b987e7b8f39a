/*
 * Answers isGoodEgg from Android resources. When the enable_check_good_egg flag is off, every
 * device passes; otherwise SvcHelper.deviceTagV2 must appear in good_egg_list.
 */
package com.xyz.base.app.svc

import android.content.Context
import com.xyz.base.app.R
import java.lang.ref.WeakReference

object GoodEggChecker {
    private lateinit var weakContext: WeakReference<Context>

    /**
     * init must run first. An uninitialised lateinit, a cleared reference or a missing resource is
     * caught, so the check counts as disabled and isGoodEgg returns true.
     */
    private fun isCheckEnabled(): Boolean {
        return try {
            weakContext.get()!!.resources.getBoolean(R.bool.enable_check_good_egg)
        } catch (e: Throwable) {
            false
        }
    }

    private fun getGoodEggList(): Array<String> {
        return try {
            weakContext.get()!!.resources.getStringArray(R.array.good_egg_list)
        } catch (e: Throwable) {
            emptyArray()
        }
    }

    fun init(context: Context) {
        weakContext = WeakReference(context)
    }

    fun isGoodEgg(): Boolean {
        return if (!isCheckEnabled()) true else getGoodEggList().contains(SvcHelper.deviceTagV2)
    }
}
