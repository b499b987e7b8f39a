/*
 * Adds the replay icon to the simple program row and shows it only for playable programs.
 * INVISIBLE keeps the icon's space, so rows stay aligned.
 */
package com.callara.vlive.ui.holder

import android.view.View
import android.view.ViewGroup
import com.callara.vlive.bean.XyzProgram

/**
 * 一个通用的 EPG Program Holder 封装
 * <p>
 * 包含
 * 1. 回看图标显示
 */


class EpgWindowProgramItemHolder(parent: ViewGroup) : SimpleProgramItemHolder(parent) {



    override fun bind(data: XyzProgram) {
        super.bind(data)
        replayIcon.visibility = if (data.isPlayable) View.VISIBLE else View.INVISIBLE
    }
}
