/*
 * Defines the MVP contract for the live player. The view plays channels and shows overlays,
 * playback state and video bounds. The presenter reacts to lifecycle, channel, refresh, setting
 * and back events. The model serves categories and per-category channels as RxJava `Flowable`s,
 * tracks the current channel and applies settings. A separate interface exposes fetching
 * categories by itself.
 */
package com.callara.vlive.contract

import android.view.ViewGroup
import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.bean.ChannelData
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.settings.BaseSetting
import com.callara.vlive.base.IBaseContract
import io.reactivex.Flowable

interface ILivePlayer {
    interface IView : IBaseContract.IView {
        /**
         * `programAndCat` is untyped, so callers and implementers must agree on the order and
         * types of the extra arguments.
         */
        fun playChannel(channel: XyzChannel, vararg programAndCat: Any)
        fun showBanner()
        fun hideControls()
        fun setControlsVisible(visible: Boolean)
        fun showSettings()
        fun setSubtitle(title: String?)
        fun showLoadingSpeed(message: String)
        fun showNetSpeed(message: String)
        fun seekTo(position: Int)
        fun getCategory(): Int
        fun getPlaybackState(): Int
        fun showTitle(title: String)
        /**
         * This takes a percentage and a raw progress value, while `showProgramDetail` takes a size
         * instead.
         */
        fun showProgramInfo(progressInPercent: Int, title: String, subTitle: String, duration: String, progress: Int)
        fun showProgramDetail(title: String, subTitle: String, duration: String, size: Int)
        fun dismissError()
        fun isInFullScreen(): Boolean
        fun setFullScreen(fullScreen: Boolean)
        fun setVideoBounds(left: Float, top: Float, right: Float, bottom: Float)
        fun onChannelSelected(channel: XyzChannel)
        fun showLoading()
        fun hideLoading()
        fun dismissLoading()
        fun pausePlayback()
        /**
         * The view owns the container the player is attached to.
         */
        val playerContainer: ViewGroup
        fun onPlayerReady()
        fun showPlayerData(data: ChannelData, channel: XyzChannel?)
        fun setMuted(muted: Boolean)
        fun setKeepScreenOn(on: Boolean)
        fun showVolume(volume: Int)
        fun onChannelClicked(channel: XyzChannel)
        fun onChannelLongPress(channel: XyzChannel)
        fun finish()

        companion object {
        }
    }

    /**
     * The model has paired `fetch`/`observe`/`set` methods for categories and for channels of a
     * category, each returning a `Flowable` of whole lists.
     */
    interface IModel : com.xyz.base.app.mvp.IBaseContract.IModel {
        fun fetchCategories(): Flowable<List<ChannelCategory>>
        fun setCategories(categories: List<ChannelCategory>)
        fun observeCategories(): Flowable<List<ChannelCategory>>
        fun observeChannels(category: ChannelCategory): Flowable<List<XyzChannel>>
        fun fetchChannels(category: ChannelCategory): Flowable<List<XyzChannel>>
        fun setCategoryChannels(category: ChannelCategory, channels: List<XyzChannel>)
        fun selectCategory(category: ChannelCategory)
        fun isCategoryExpanded(category: ChannelCategory): Boolean
        fun isPlayable(channel: XyzChannel): Boolean
        fun isFavorite(channel: XyzChannel): Boolean
        fun isBlocked(channel: XyzChannel): Boolean
        /**
         * Accepts null, so the current channel can be cleared.
         */
        fun setCurrentChannel(channel: XyzChannel?)
        fun getCurrentChannel(): XyzChannel?
        fun getSelectedIndex(): Int
        fun applySetting(setting: BaseSetting)
        fun getSettings(): List<BaseSetting>
        fun reset()
    }

    interface IPresenter : IBaseContract.IPresenter {
        fun onResume()
        fun onPause()
        fun onChannelChanged(channel: XyzChannel?)
        fun onPlayClicked()
        fun onRefresh()
        /**
         * Returns a Boolean so the caller can tell whether the setting was handled.
         */
        fun onSettingSelected(setting: BaseSetting): Boolean
        fun onBackPressed()
        fun getCurrentChannel(): XyzChannel?
        fun getSettings(): List<BaseSetting>
        fun reset()
    }

    interface GetChannelCategory {
        fun fetchChannelCategories(): Flowable<List<ChannelCategory>>
    }
}
