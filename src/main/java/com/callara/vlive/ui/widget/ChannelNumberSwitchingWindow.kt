/*
 * Collects remote-control digit keys into a channel number, shows the matching candidate channels
 * while the user types, and reports a channel after a pause. setChannelData must run first,
 * because it fills the channel list and the maximum channel number. With no channels, the window
 * neither shows nor takes digits. Each accepted digit rebuilds the candidate list and restarts two
 * main-looper messages: message 0 after one second reports the exact match to the listener, and
 * message 1 after three seconds clears the input and dismisses.
 */
package com.callara.vlive.ui.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.SparseArray
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView

import com.callara.vlive.base.BaseHolder
import com.callara.vlive.base.BaseWindow
import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.bean.ChannelData
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.lib.R
import com.callara.vlive.ui.adapter.EzAdapter
import com.callara.vlive.ui.holder.CandidateChannelHolder
import com.callara.vlive.view.TvVerticalGridView

/**
 * 通过数字键输入频道号来切换频道的窗口
 */
class ChannelNumberSwitchingWindow(target: ITarget) : BaseWindow<ITarget>(target, R.layout.layout_num_channel_change_window){
    /**
     * Its digit count caps the input length. For example, a maximum of 999 allows at most 3
     * digits. It stays 0 until data with channels is set.
     */
    private var maxChannelNo: Int = 0

    private val channelNumInput by lazy { contentView.findViewById<View>(R.id.tv_channel_num_input) as AppCompatTextView }
    private val channelList by lazy { contentView.findViewById<View>(R.id.tvgv_channel_list) as TvVerticalGridView }


    interface ChannelChangedListener{
        fun onChannelChanged(channel: XyzChannel)
    }

    private var channelChangedListener: ChannelChangedListener? = null
    private var inputBuffer: String = ""
    private var channels: List<XyzChannel> = ArrayList()

    private val inputHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // Reports only the first channel, in list order, whose number string equals the
                // normalized input. If none matches, nothing happens and the buffer is kept for
                // further digits.
                0 -> {
                    val normalizeInput = normalizeInput(inputBuffer)
                    for (channel in channels) {
                        if (normalizeInput == channel.channelNo.toString()) {
                            notifyChannelChanged(channel)
                            break
                        }
                    }
                }

                1 -> {
                    // Clearing the buffer here makes the next digit start a new number after the
                    // window closes.
                    inputBuffer = ""
                    dismiss()
                }
            }
        }
    }

    private fun scheduleChannelSelect() {
        // Removing the pending message restarts the one-second wait on every digit, so pressing 1
        // then 2 quickly selects 12 rather than 1.
        inputHandler.removeMessages(0)
        inputHandler.sendEmptyMessageDelayed(0, 1000)
    }

    private fun normalizeInput(input: String): String {
        var normalized = input
        // Strips every leading zero, so "007" becomes "7". "000" becomes the empty string, which
        // matches no channel exactly but is a prefix of every channel number.
        while (normalized.startsWith("0")) {
            normalized = normalized.replaceFirst("0".toRegex(), "")
        }
        return normalized
    }

    private val keyCodeDigits = SparseArray<String>().apply {
        put(KeyEvent.KEYCODE_0, "0")
        put(KeyEvent.KEYCODE_1, "1")
        put(KeyEvent.KEYCODE_2, "2")
        put(KeyEvent.KEYCODE_3, "3")
        put(KeyEvent.KEYCODE_4, "4")
        put(KeyEvent.KEYCODE_5, "5")
        put(KeyEvent.KEYCODE_6, "6")
        put(KeyEvent.KEYCODE_7, "7")
        put(KeyEvent.KEYCODE_8, "8")
        put(KeyEvent.KEYCODE_9, "9")
    }

    init {
        height = ViewGroup.LayoutParams.MATCH_PARENT
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        setupChannelList(target.context)
    }


    override fun getPriority(): Int = 1000

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return false;
    }

    override fun showContent() {
        // The window is shown only when there are channels, anchored to the start edge of the
        // target's parent view.
        if (channels.isNotEmpty()) {
            showAtLocation(target.parentView, Gravity.START, 0, 0)
        }
    }

    override fun handleKeyEvent(event: KeyEvent): Boolean {
        return handleDigitKey(event)
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        return handleDigitKey(event)
    }

    private fun setupChannelList(context: Context) {
        val spacing = context.resources.getDimensionPixelSize(R.dimen.px12)
        channelList.setItemSpacing(spacing)
        // The popup does not take focus, so digits reach it only through the key callbacks below.
        setFocusable(false)
    }

    private fun notifyChannelChanged(channel: XyzChannel) {
        channelChangedListener?.onChannelChanged(channel)
    }

    private fun updateChannelsDisplay() {
        channelNumInput.text = inputBuffer
        // 只显示channelNo以normalizedInput开头的channel
        val normalizedInput = normalizeInput(inputBuffer)
        val filteredChannels = mutableListOf<XyzChannel>()
        // Channels whose tvNo is already in the list are skipped. An exact match goes to the front
        // and prefix matches are appended. For example, input "1" with channels 10, 1 and 12 gives
        // 1, 10, 12.
        channels.forEach { channel ->
            if (filteredChannels.none { it.tvNo == channel.tvNo }) {
                // 如果输入的数字和完整的频道号相同，把这个放在第一个
                if (channel.channelNo.toString() == normalizedInput) {
                    filteredChannels.add(0, channel)
                } else if (channel.channelNo.toString().startsWith(normalizedInput)) {
                    filteredChannels.add(channel)
                }
            }
        }
        // A new adapter is built on each keystroke, and each holder gets the normalized input to
        // show the match.
        val channelAdapter = EzAdapter(filteredChannels, object : EzAdapter.HolderCreator<XyzChannel> {
                override fun createHolder(group: ViewGroup, viewType: Int): BaseHolder<XyzChannel> {
                    return CandidateChannelHolder(group).apply {
                        this.setSearchQuery(normalizedInput)
                    }
                }
            })
        channelList.adapter = channelAdapter
    }

    fun scheduleDismiss(delay: Long) {
        inputHandler.removeMessages(1)
        inputHandler.sendEmptyMessageDelayed(1, delay)
    }

    fun handleDigitKey(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (channels.isEmpty()) {
                return false
            }
            val keyCode = event.keyCode
            val addStr = keyCodeDigits.get(keyCode)
            if (TextUtils.isEmpty(addStr)) {
                return false
            }
            inputBuffer += addStr
            // If the max is 999 and the buffer "123" gets "4", it is cut back to "123". In that
            // case the display and both timers are left as they were.
            val minSize = maxChannelNo.toString().length
            if (inputBuffer.length > maxChannelNo.toString().length) {
                inputBuffer = inputBuffer.substring(0, minSize)
            } else {
                updateChannelsDisplay()
                scheduleChannelSelect()
                scheduleDismiss(3000)
                // The method returns false on every path, including accepted digits.
                return false
            }
        }
        return false
    }

    fun setChannelChangedListener(channelChangedListener: ChannelChangedListener) {
        this.channelChangedListener = channelChangedListener
    }


    /**
     * @param data 设置频道列表
     */
    fun setChannelData(data: ChannelData?) {
        // Null data leaves the previous channels and maximum unchanged.
        data?.let {
            // 过滤掉ALL和LIKE分类
            val filteredCategories = it.categories.filter { channelCategory ->

                !(channelCategory == ChannelCategory.ALL || channelCategory == ChannelCategory.LIKE)
            }
            // 转换一下，需要的是频道对象,并且是不重复的频道
            val distinctChannels: List<XyzChannel> = filteredCategories.map { channelCategory ->
                channelCategory.xyzChannelList
            }.flatten().distinctBy { channel->channel.logicalChannelNum }
            this.channels = distinctChannels
            // 计算最大的频道号
            maxChannelNo = distinctChannels.maxByOrNull { channel -> channel.channelNo }?.channelNo ?: 0
        }
    }

    companion object

}
