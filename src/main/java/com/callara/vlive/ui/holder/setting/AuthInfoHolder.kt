/*
 * Shows the logged-in user's id and the remaining days for the current project in a setting row.
 * The days text starts as a placeholder set in init. bind replaces it from the login result only
 * when a result exists, and the more icon passes clicks on to the setting target's reset, doing
 * nothing when the target is null.
 */
package com.callara.vlive.ui.holder.setting

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.callara.vlive.TvLiveModule
import com.callara.vlive.bean.settings.InfoSetting
import com.callara.vlive.lib.R
import com.callara.vlive.ui.widget.SettingWindow.SettingTarget
import com.xyz.module.auth.AuthModule

class AuthInfoHolder(parent: ViewGroup, target: SettingTarget) : BaseSettingHolder<InfoSetting>(parent, R.layout.item_setting_auth_info, target) {

    val moreIcon by lazy { itemView.findViewById<AppCompatImageView>(R.id.iv_more) }
    val daysView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_auth_info_days) }
    val userIdView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_user_id) }
    private val userIdTitleView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_user_id_title) }
    val availableDaysTitleView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_available_days_title) }

    init {
        moreIcon.setOnClickListener {
            target?.reset()
        }
        daysView.run {
            text = "--"
        }
    }

    override fun bind(data: InfoSetting) {
        super.bind(data)

        AuthModule.loginResult?.run {
            // Each product whose id equals the project id writes its days, so with duplicate
            // matches the last one wins. With no match the placeholder stays.
            productInfoList.forEach { info ->
                if (TvLiveModule.getProjectId() == info.id) {
                    daysView.text = info.vailDays.toString()
                }
            }
            userIdView.text = userId.toString()
            // Whenever a login result exists, the days and their title are hidden, so the days
            // written above do not show.
            availableDaysTitleView.visibility = View.GONE
            daysView.visibility = View.GONE
        }
    }
}
