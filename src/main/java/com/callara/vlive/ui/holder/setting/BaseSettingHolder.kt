package com.callara.vlive.ui.holder.setting

import android.view.ViewGroup
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.ui.widget.SettingWindow.SettingTarget

/**
 * Adds an optional SettingTarget that setting rows call back into.
 */
open class BaseSettingHolder<T>(parent: ViewGroup, layoutId: Int, val target: SettingTarget?) :
    BaseHolder<T>(parent, layoutId)
