package com.callara.vlive.ui.holder.setting

import android.view.ViewGroup
import androidx.annotation.CallSuper
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.ui.widget.SettingWindow.SettingTarget

/**
 * Adds an optional SettingTarget that setting rows call back into.
 */
open class BaseSettingHolder<T>(parent: ViewGroup, layoutId: Int, val target: SettingTarget?) :
    BaseHolder<T>(parent, layoutId) {

    /**
     * Shows the setting first, then sets the listeners, so showing it saves nothing; a recycled
     * row drops its listeners and gets them again here.
     */
    override fun bind(data: T) {
        super.bind(data)
        bindData(data)
        initListeners()
    }

    @CallSuper
    open fun bindData(data: T) {}

    @CallSuper
    open fun initListeners() {}
}
