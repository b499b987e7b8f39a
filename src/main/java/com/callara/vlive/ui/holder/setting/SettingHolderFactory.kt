/*
 * Builds the settings-list view holder for view types 0 to 5 and returns null for any other type;
 * one shared factory is handed out through instance.
 */
package com.callara.vlive.ui.holder.setting

import android.view.ViewGroup
import com.callara.vlive.ui.widget.SettingWindow

class SettingHolderFactory {
    fun createHolder(viewType: Int, viewGroup: ViewGroup, target: SettingWindow.SettingTarget): BaseSettingHolder<*>? {
        return when (viewType) {
            0 -> ScaleSettingHolder(viewGroup, target)
            1 -> RatioSettingHolder(viewGroup, target)
            2 -> PlayerSettingHolder(viewGroup, target)
            3 -> AuthInfoHolder(viewGroup, target)
            4 -> FeedbackHolder(viewGroup, target)
            5 -> RuntimeStateHolder(viewGroup, target)
            else -> null
        }
    }

    companion object {
        val instance: SettingHolderFactory?
            get() {
                // The check outside the lock skips locking once the factory exists; the check
                // inside stops two threads that both saw null from each creating one.
                if (null == sInstance) {
                    synchronized(
                        SettingHolderFactory::class.java
                    ) { if (null == sInstance) sInstance =
                        SettingHolderFactory()
                    }
                }
                return sInstance
            }
        /**
         * Volatile, so a thread that skips the lock still sees the fully built factory.
         */
        @Volatile private var sInstance: SettingHolderFactory? = null
    }
}
