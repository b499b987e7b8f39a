/*
 * Fills a read-only panel of device and playback details each time a RuntimeState is bound.
 * bindData ignores the bound object's contents. It pulls each value at bind time from device
 * utilities, a system property, the service helper, the IP lookup result and the setting target's
 * current channel and URL. The text views are found lazily in the item layout on first access.
 */
package com.callara.vlive.ui.holder.setting

import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.callara.vlive.TvLiveModule
import com.callara.vlive.bean.settings.RuntimeState
import com.callara.vlive.lib.R
import com.callara.vlive.ui.widget.SettingWindow
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.SysPropUtil
import java.util.Date

class RuntimeStateHolder(
    parent: ViewGroup,
    target: SettingWindow.SettingTarget
): BaseSettingHolder<RuntimeState>(parent, R.layout.item_setting_runtime_state, target) {

    private val macView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_mac) }
    private val tagView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_tag) }
    private val startView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_start) }
    private val ipView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_ip) }
    private val snView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_sn) }

    private val tbauView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_tbau) }
    private val tbmkView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_tbmk) }
    private val tbcoreView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_tbcore) }

    private val channelView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_ch_channel) }
    private val chTypeView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_ch_type) }
    private val chStateView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_ch_state) }
    private val chPeersView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_ch_peers) }

    override fun bindData(data: RuntimeState) {
        super.bindData(data)
        macView.text = DeviceUtil.getMacAddress()
        // The property is read as epoch milliseconds. When it is unset, the "0" default shows time
        // zero of the epoch, and a non-numeric value makes toLong throw.
        val property = SysPropUtil.getProperty("ro.runtime.firstboot", "0").toLong()
        startView.text = Date(property).toString()
        tagView.text = SvcHelper.getDeviceInfo()
        // The view is left empty when getIpApiBean returns null.
        ipView.text = TvLiveModule.getIpApiBean()?.query
        snView.text = DeviceUtil.getDeviceSn(itemContext)

        // This requires a non-null target; a null current channel leaves the name view empty.
        val channel = target!!.currentChannel
        channelView.text = channel?.name
        // A null url or type is shown as the text "null", because toString is called on a nullable
        // value.
        chTypeView.text = target!!.url?.type.toString()
    }

}
