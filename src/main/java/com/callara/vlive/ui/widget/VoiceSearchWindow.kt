/*
 * Shows a popup that matches a spoken channel name against a prepared channel list, then either
 * plays a match or lists candidates. setChannels has to deliver its list first: it flattens the
 * categories other than ALL and LIKE, fills in the uppercase pinyin and simplified name keys, and
 * keeps one channel per tvNo. searchByName turns the name into pinyin, and updateChannelsDisplay
 * then scores and sorts every channel in an Rx stream. currentChannel is set by a unique or exact
 * match and by grid focus, onBeforeDismiss plays it, and dismiss clears it together with all
 * pending subscriptions.
 */
package com.callara.vlive.ui.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatTextView

import com.callara.vlive.VliveModule
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.base.BaseWindow
import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.bean.ChannelData
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.presenter.PlayManager
import com.callara.vlive.ui.adapter.EzAdapter
import com.callara.vlive.ui.holder.CandidateChannelHolder2
import com.callara.vlive.utils.string.Jaccard
import com.callara.vlive.utils.toPinyinString
import com.callara.vlive.utils.toSimplified
import com.callara.vlive.view.TvVerticalGridView
import com.callara.vlive.lib.R
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.utils.L

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable

/**
 * 语音搜索频道
 */
class VoiceSearchWindow(target: IVoiceSearchWindowTarget) : BaseWindow<VoiceSearchWindow.IVoiceSearchWindowTarget>(target, R.layout.layout_voice_search_window) {

    /**
     * Channel played by onBeforeDismiss. It is set by search results and by the focused grid line,
     * and reset to null in dismiss.
     */
    private var currentChannel: XyzChannel? = null
    private var adapter: EzAdapter<XyzChannel>? = null
    /**
     * Pinyin of the last spoken name, compared with each channel's namepy by Jaccard similarity.
     */
    private var mPinyinStr: String = ""
    /**
     * Holds both the channel-loading and the search subscriptions, so clearing it in dismiss or
     * onRelease stops whichever is still running.
     */
    private var mDisposable = CompositeDisposable()
    /**
     * Backing list given to EzAdapter. Results reach it through adapter clear and addAll, never by
     * replacing this reference.
     */
    private val mChannels: MutableList<XyzChannel> = mutableListOf()

    val mTvChannelNameInput: AppCompatTextView by lazy { contentView.findViewById<AppCompatTextView>(R.id.tv_channel_name_input) }
    val mPbChannelLoading: ProgressBar by lazy { contentView.findViewById<ProgressBar>(R.id.pb_channel_loading) }
    val mTvgvChannelList: TvVerticalGridView by lazy { contentView.findViewById<TvVerticalGridView>(R.id.tvgv_channel_list) }

    companion object

    /**
     * Result of setChannels. showContent does not open the window while this is empty.
     */
    private var mXyzChannelList: List<XyzChannel> = mutableListOf()
    private var mCurrentChanName: String = ""

    /**
     * Only message 0 is handled, and it dismisses the window.
     */
    private val mHandler = object : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            if (msg.what == 0)
                dismiss()
        }
    }

    private fun scheduleDismiss() {
        // Removing the pending message first means each new result list restarts the 5-second
        // countdown instead of adding a second one.
        mHandler.removeMessages(0)
        mHandler.sendEmptyMessageDelayed(0, 5 * 1000)
    }

    init {
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT)
        init(target.context)
        // Runs after init(context) has set isFocusable to false, so the window ends up focusable.
        isFocusable = true
    }

    private fun init(context: Context) {
        val gap = context.resources.getDimensionPixelSize(R.dimen.px12)
        mTvgvChannelList.setItemSpacing(gap)
        isFocusable = false
        adapter = EzAdapter(mChannels, object : EzAdapter.HolderCreator<XyzChannel> {
            override fun createHolder(parent: ViewGroup, postion: Int): BaseHolder<XyzChannel> {
                val channelHolder = CandidateChannelHolder2(parent)
                channelHolder.setSearchQuery("")
                return channelHolder
            }
        })
        mTvgvChannelList.setAdapter(adapter)
        mTvgvChannelList.addOnLineFocusChangedListener(object : TvVerticalGridView.OnLineFocusChangedListener {
            override fun onLineFocusChanged(lineIndex: Int, isVisible: Boolean, isFocused: Boolean, target: View, isItemChanged: Boolean) {
                // Following focus means that dismissing plays whichever candidate the user last
                // moved to.
                currentChannel = adapter!![lineIndex]
            }
        })
    }

    private fun updateChannelsDisplay() {
        mTvChannelNameInput.text = mCurrentChanName

        L.log("mXyzChannelList size is ${mXyzChannelList.size}")
        L.log("mCurrentChanName is $mCurrentChanName")
        val time = System.currentTimeMillis()
        val disposable = Flowable.just(mXyzChannelList)
                .map {
                    // 按名称、拼音的相似度筛选候选频道
                    val filtered = mXyzChannelList.filter { chan ->
                        chan.similarity = 0.0
                        // The score is stored on the shared channel object. Each search overwrites
                        // it, and the sort below reads it.
                        chan.similarity = Jaccard.similarity(chan.namepy, mPinyinStr)
                        val similarity = chan.similarity
                        // The text view was just set to mCurrentChanName, so this is the spoken
                        // name's length in characters.
                        val inputLength = mTvChannelNameInput.text.length.toDouble()
                        // namepy is never null after setChannels; a null name counts as length 0.
                        val nameLength = (chan.name?.length ?: 0).toDouble()
                        val pinyinSimilarity = chan.similarity
                        val pinyinLength = mPinyinStr.length.toDouble()
                        val namepyLength = chan.namepy!!.length.toDouble()
                        // A channel is kept if any score reaches VliveModule.voiceSimilarity.
                        // Example: score 0.5, input of 2 chars, name of 4 chars gives 0.5 / 2 * 4
                        // = 1.0. With empty input, the Double division gives Infinity (or NaN for
                        // a zero score).
                        similarity / inputLength * nameLength >= VliveModule.voiceSimilarity
                                || chan.similarity >= VliveModule.voiceSimilarity
                                || pinyinSimilarity / pinyinLength * namepyLength >= VliveModule.voiceSimilarity
                    }
                    L.log("filter end")
                    // The best match comes first. With scores 1.0 and 0.8, the 1.0 channel heads
                    // the list.
                    val sorted = filtered.sortedByDescending { chan -> chan.similarity }
                    L.log("sortedByDescending end")
                    sorted
                }
                .doOnSubscribe { mPbChannelLoading.post { mPbChannelLoading.visibility = View.VISIBLE } }
                .doFinally { mPbChannelLoading.post { mPbChannelLoading.visibility = View.GONE } }
                .doOnCancel { mPbChannelLoading.post { mPbChannelLoading.visibility = View.GONE } }
                .compose(RxHelper.defaultSchedulers())
                .subscribe({ list ->
                    L.log("it is size ${list.size}")
                    L.log("time system ${System.currentTimeMillis() - time}")
                    // Example: for results [A 1.0, B 0.8], A is played and becomes current, but
                    // the two-item list is still shown and the dismiss timer still starts.
                    val chan = list.firstOrNull { it.similarity == 1.0 }
                    if (chan != null && list.size != 1) {
                        currentChannel = chan
                        PlayManager.tryPlay(chan).subscribe()
                    }

                    // A single candidate is played straight away. The list is not refreshed and no
                    // dismiss timer is started for it.
                    if (list.size == 1) {
                        currentChannel = list[0]
                        PlayManager.tryPlay(list[0]).subscribe()
                        // 找到唯一一个频道 自动播放
                    } else {
                        adapter?.clear()
                        adapter?.addAll(list)
                        adapter?.notifyDataSetChanged()
                        scheduleDismiss()
                    }
                }, {
                    it.printStackTrace()
                }, {
                    // On completion the progress bar is hidden directly, without posting.
                    mPbChannelLoading.visibility = View.GONE
                })
        // Tracked so that dismiss or onRelease cancels a search that is still running.
        mDisposable.add(disposable)
    }


    override fun onBeforeDismiss() {
        super.onBeforeDismiss()
        // Plays the chosen channel on the way out. The returned subscription is not kept.
        currentChannel?.let { channel ->
            PlayManager.tryPlay(channel).subscribe()
        }
        adapter?.clear()
    }

    override fun onRelease() {
        super.onRelease()
        mDisposable.clear()
    }

    /**
     * This 3-second value is reported to BaseWindow. It is separate from the 5-second handler
     * timer in scheduleDismiss.
     */
    override fun getAutoDismissDelay(): Long = 3000

    override fun showContent() {
        // Until setChannels has produced a non-empty list, showing the window does nothing.
        if (mXyzChannelList.isNotEmpty()) {
            showAtLocation(target.parentView, Gravity.START, 0, 0)
        }
    }

    override fun dismiss() {
        super.dismiss()
        // Also cancels a setChannels load that is still in progress, so mXyzChannelList keeps its
        // previous value.
        mDisposable.clear()
        // The next search starts with no chosen channel.
        currentChannel = null
    }

    interface IVoiceSearchWindowTarget : ITarget

    fun searchByName(name: String) {
        L.log("mCurrentChanName is $mCurrentChanName  name is $name")
        mCurrentChanName = name
        mPinyinStr = name.toPinyinString()
        // Clearing before scoring keeps the previous candidates from staying visible during the
        // new search.
        adapter?.clear()
        adapter?.notifyDataSetChanged()
        updateChannelsDisplay()
    }

    fun setChannels(data: ChannelData?) {
        // Null data is ignored, and the earlier channel list stays in place.
        if (null != data) {
            val disposable = Flowable.just(data.categories)
                    .map { categories ->
                        categories
                                .filter { it != ChannelCategory.ALL && it != ChannelCategory.LIKE }
                                .map { category -> category.xyzChannelList }
                                .map { list ->
                                    list.map { chan ->
                                        chan.namepy = chan.name?.toPinyinString()?.uppercase() ?: ""
                                        chan.nameJian = chan.nameJian?.toSimplified()?.uppercase() ?: ""
                                        chan
                                    }
                                }
                                .flatten()
                                .distinctBy { it.tvNo }
                    }
                    .compose(RxHelper.defaultSchedulers())
                    .subscribe({ list ->
                        mXyzChannelList = list
                    }, {
                        it.printStackTrace()
                    }, {
                    })
            mDisposable.add(disposable)
        }
    }
}
