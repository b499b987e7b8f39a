/*
 * Handles a successful channel load, which arrives as an android.util.Pair of the data and an
 * optional default channel. When categories exist, it shows the player data and starts playback;
 * otherwise it shows a no-channel-data error.
 */
package com.callara.vlive.presenter

import android.util.Pair

import com.callara.vlive.bean.ChannelData
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.lib.R
import com.xyz.base.utils.L

import io.reactivex.functions.Consumer

class ChannelLoadSuccessConsumer(private val presenter: LivePlayerPresenter) :
    Consumer<Pair<ChannelData, XyzChannel?>> {

    override fun accept(pair: Pair<ChannelData, XyzChannel?>) {
        presenter.view.showLoading(false)
        val channelData = pair.first
        val selectedChannel = pair.second
        L.log(">>> 默认频道: ${selectedChannel?.name}")
        L.log(">>> 频道分类: ${channelData.categories.joinToString(transform = { "${it.name}(${it.xyzChannelList.size})" })}")
        // Only the number of categories is checked, so categories with empty channel lists still
        // go to the player.
        if (channelData.categories.size > 0) {
            presenter.view.showPlayerData(channelData, selectedChannel)
            selectedChannel?.let {
                // The playback result is subscribed without handlers, so its outcome is not
                // handled here.
                PlayManager.tryPlay(it).subscribe()
            }
            presenter.view.showBanner()
        } else {
            presenter.view.showMessage("没有节目单")
            val reason = String.format(
                "%s, %s", presenter.context.getString(R.string.fail_reason_no_channel_data),
                presenter.context.getString(R.string.fail_opt_re_login)
            )
            // Acting on this error only dismisses it, even though the message suggests logging in
            // again.
            presenter.view.showError(Error(reason)) {
                presenter.view.dismissError()
            }
        }
    }
}
