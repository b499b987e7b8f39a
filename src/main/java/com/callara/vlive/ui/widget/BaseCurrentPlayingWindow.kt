/*
 * Abstract base for current-playing windows: a BaseWindow with a typed target that also implements
 * ICurrentPlayingWindow.
 */
package com.callara.vlive.ui.widget

import com.callara.vlive.base.BaseWindow

abstract class BaseCurrentPlayingWindow<TARGET : ITarget>(
    target: TARGET,
    priority: Int
) : BaseWindow<TARGET>(target, priority), ICurrentPlayingWindow
