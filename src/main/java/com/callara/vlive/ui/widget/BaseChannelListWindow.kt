/*
 * Base popup for the channel list. It keeps the ChannelData given to showChannelData, lets
 * subclasses draw it through renderChannels, and tracks the playing channel as a State of category
 * and channel positions. Digit keys reaching handleKeyEvent build a channel number, which is
 * looked up and played one second after the last digit. Auto-dismiss fires after seven idle
 * seconds and is paused by a nesting counter that showEmpty, hideProgramList and focus changes
 * drive.
 */
package com.callara.vlive.ui.widget

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.SparseArray
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.annotation.CallSuper
import com.callara.vlive.base.BaseWindow
import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.bean.ChannelData
import com.callara.vlive.bean.TimeshiftChannel
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.contract.IChannelWindow.IChannelWindowTarget
import com.callara.vlive.contract.IChannelWindow.IView
import com.callara.vlive.contract.IChannelWindow.IView.State
import com.callara.vlive.lib.R
import com.callara.vlive.presenter.PlayManager
import com.xyz.base.app.collect.CompositeExReporter
import com.xyz.base.utils.L
import com.xyz.module.support.backdoor.BackdoorWindow
import java.util.ArrayList
import java.util.NoSuchElementException

/**
 * 频道列表基类窗口, 用于展示频道列表
 */
abstract class BaseChannelListWindow(target: IChannelWindowTarget, priority: Int)
    : BaseWindow<IChannelWindowTarget>(target, priority), IView {

    /**
     * Count of pending pauses of auto-dismiss; auto-dismiss resumes only when this count drops
     * back to zero.
     */
    private var suspendDepth = 0
    private var keyInputBlocked = false
    /**
     * Set only by showChannelData; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mChannelData: ChannelData
    /**
     * Maps only the top-row digit keys; numeric keypad codes get no entry and are not treated as
     * digits.
     */
    private val mKeyMap by lazy { SparseArray<String>().also {
        it.put(KeyEvent.KEYCODE_0, "0")
        it.put(KeyEvent.KEYCODE_1, "1")
        it.put(KeyEvent.KEYCODE_2, "2")
        it.put(KeyEvent.KEYCODE_3, "3")
        it.put(KeyEvent.KEYCODE_4, "4")
        it.put(KeyEvent.KEYCODE_5, "5")
        it.put(KeyEvent.KEYCODE_6, "6")
        it.put(KeyEvent.KEYCODE_7, "7")
        it.put(KeyEvent.KEYCODE_8, "8")
        it.put(KeyEvent.KEYCODE_9, "9")
    } }

    open fun onNumberEntered(number: Int) {}
    /**
     * Returns the digit count of the highest channel number in all categories, not the number
     * itself. A highest channelNo of 128 gives 3, and no channels at all gives 1, because 0 has
     * one digit.
     */
    private fun getMaxNumberLength(): Int {
        var maxLen = 0
        for (channelCategory in mChannelData.categories) {
            for (channel in channelCategory.xyzChannelList) {
                if(channel.channelNo > maxLen) {
                    maxLen = channel.channelNo
                }
            }
        }
        return maxLen.toString().length
    }

    private var numberInput = ""
    private val numberInputHandler = Handler(Looper.getMainLooper())
    private var keyHandlingEnabled = true

    private fun handleChannelNumberSwitch(event: KeyEvent): Boolean {
        // Only the ACTION_DOWN of a mapped digit returns true; the matching ACTION_UP and every
        // other key fall through to the caller.
        var result = false
        when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                val key = mKeyMap[event.keyCode]
                if (!TextUtils.isEmpty(key)) {
                    // Digits past that length are dropped, but the key is still consumed and
                    // onNumberEntered gets the unchanged number.
                    if(numberInput.length < getMaxNumberLength()) {
                        numberInput += key
                        numberInputHandler.removeCallbacksAndMessages(null) //取消前一个延迟操作
                        // Each digit restarts a one-second timer, so pressing 1 and then 2 within
                        // a second, followed by a pause, looks up channel 12 once.
                        numberInputHandler.postDelayed(
                            {
                                val number = numberInput
                                numberInput = ""

                                val allChannels = ArrayList<XyzChannel>()
                                // Channels are searched in category order, and the first whose
                                // channelNo matches wins; input that does not parse gives null and
                                // matches no channel.
                                mChannelData.categories.forEach {
                                    allChannels.addAll(it.xyzChannelList)
                                }
                                val channel = allChannels.firstOrNull { it.channelNo == number.toIntOrNull() }
                                if(null != channel) {
                                    PlayManager.tryPlay(channel).subscribe {}
                                }
                            }, 1000
                        )
                    }
                    onNumberEntered(numberInput.toInt())
                    result = true
                }
            }
            else -> {
            }
        }
        return result
    }

    init {
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout values, so the window is full
        // height and as wide as its content.
        height = -1
        width = -2
        animationStyle = R.style.lilo
        isFocusable = true
    }

    abstract fun renderChannels(channelData: ChannelData)

    open fun onStateChanged(state: State) {

    }

    override fun showLoading(show: Boolean, text: CharSequence?) {

    }

    override fun showError(
        error: Throwable,
        dismissCallback: (() -> Unit)?
    ) {

    }

    @CallSuper
    override fun showContent() {
        // Showing discards any pauses left over, so auto-dismiss starts enabled.
        showAtLocation(target.parentView, Gravity.START, 0, 0)
        suspendDepth = 0
        setAutoDismissEnabled(true)
    }

    override fun dismiss() {
        super.dismiss()
        // Clears partly typed digits; a lookup that is already posted then reads an empty string
        // and plays nothing.
        numberInput = ""
    }

    override fun getAutoDismissDelay(): Long {
        return 7 * 1_000L
    }

    override fun showProgramList(
        show: Boolean,
        xyzPrograms: List<XyzProgram>,
        selectedProgramIndex: Int
    ) {

    }

    override fun showChannelData(channelData: ChannelData) {
        this.mChannelData = channelData
        renderChannels(channelData)
    }

    @CallSuper
    override fun showChannelDetail(channel: XyzChannel) {
        val likeChannel = channel.clone() as XyzChannel
        likeChannel.channelCategory = ChannelCategory.LIKE
        // The copy that carries the LIKE category is compared with the favourites list; if it is
        // already there, nothing is added and nothing is redrawn. If theLike is null, nothing is
        // added, but the list is still redrawn.
        if(mChannelData.theLike?.xyzChannelList?.contains(likeChannel) == true) {
            return
        }
        //刷新数据
        mChannelData.theLike?.xyzChannelList?.add(likeChannel)
        renderChannels(mChannelData)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return false
    }

    override fun onKeyEvent(event: KeyEvent): Boolean {
        if(!keyHandlingEnabled) {
            return false
        }
        return if (isShowing && event.keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss()
            true
        } else false
    }

    override fun handleTouchEvent(event: MotionEvent): Boolean {
        scheduleAutoDismiss()
        return false
    }

    override fun handleKeyEvent(event: KeyEvent): Boolean {
        // Blocking swallows every key, Back included, before the auto-dismiss timer is touched.
        if(keyInputBlocked) return true
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss()
            return true
        }
        // Any other key restarts the auto-dismiss timer before digit handling, so typing a number
        // keeps the window open.
        scheduleAutoDismiss()
        return if (!handleChannelNumberSwitch(event)) {
            super.handleKeyEvent(event)
        } else true
    }

    open fun onChannelSelected(index: Int) {}

    open fun onCategorySelected(index: Int) {}

    fun getCategories(): List<ChannelCategory> {
        return mChannelData.categories
    }

    fun getCategoryFor(state: State): ChannelCategory? {
        // List.get throws for a position outside the list, such as the -1 that buildState gives
        // when it finds no match.
        return mChannelData.categories.get(state.selectedCategoryPos);
    }

    private var state = State()

    /**
     * @param xyzChannel 刚刚切换到的播放频道
     */
    override fun onChannelFavored(xyzChannel: XyzChannel) {
        applySelection(state, false, false)
        val newState: State
        // The previous entry has just lost its selected flag. A program's owning channel is now
        // marked selected and the program index recorded, while a plain channel is located but
        // left with its flag false.
        if (xyzChannel is XyzProgram) {
            val program: XyzProgram = xyzChannel as XyzProgram
            newState = buildState(program.owner!!)
            newState.isPlayingProgramPos = true
            newState.selectedProgram = program.programIndex
            applySelection(newState, true, true)
        } else {
            newState = buildState(xyzChannel)
            applySelection(newState, true, false)
        }
        state = newState
        // The state is stored either way, but the subclass hears of the change only while the
        // window is showing.
        if (isShowing) {
            onStateChanged(state)
        }
    }

    private fun applySelection(state: State, active: Boolean, selected: Boolean) {
        // Any failure, such as an out-of-range position, is swallowed, and then neither
        // onCategorySelected nor onChannelSelected is called.
        try {
            val channelCategory = mChannelData.categories.get(state.selectedCategoryPos)
            val channel = channelCategory.xyzChannelList.get(state.selectedChannelPos)
            channel.isSelected = selected
            onCategorySelected(state.selectedCategoryPos)
            onChannelSelected(state.selectedChannelPos)
        } catch (e: Exception) {

        }
    }

    private fun buildState(xyzChannel: XyzChannel): State {
        val newState = State()
        try {
            var channel = xyzChannel
            // Programs and timeshift entries are reduced to their underlying channel before
            // lookup; indexOf gives -1 for a category or channel it cannot find.
            if (channel is XyzProgram) {
                channel = channel.owner!!
            } else if (channel is TimeshiftChannel) {
                channel = channel.channel
            }
            val channelCategory = channel.channelCategory
            newState.selectedCategoryPos = mChannelData.categories.indexOf(channelCategory)
            newState.selectedChannelPos = channelCategory!!.xyzChannelList.indexOf(channel)
        } catch (e: Throwable) {
            CompositeExReporter.report(e)
            target.onTargetShown()
            target.onTargetHidden()
        }
        return newState
    }

    override fun showEmpty() {
        L.log("requestSuspend")
        suspendDepth++
        setAutoDismissEnabled(false)
    }

    override fun hideProgramList() {
        // Calls made at zero are ignored, so two showEmpty calls need two calls here before
        // auto-dismiss resumes and its timer restarts.
        if (suspendDepth > 0) {
            suspendDepth--
            if (suspendDepth == 0) {
                setAutoDismissEnabled(true)
                scheduleAutoDismiss()
            }
        }
    }

    override fun getView(): View {
        return target.parentView
    }

    override fun setListEnabled(enabled: Boolean) {

    }

    /**
     * Messages go to the backdoor log of the activity that shows this window.
     */
    override fun showMessage(str: String) {
        (context as? BackdoorWindow.BackdoorTarget)?.let { BackdoorWindow.sendMessage(it, str) }
    }

    override fun showFormattedMessage(formatTextResId: String, vararg obj: Any) {
        (context as? BackdoorWindow.BackdoorTarget)?.let { BackdoorWindow.sendFormatted(it, formatTextResId, *obj) }
    }

    override fun addTargets(collector: ITarget.Collector) {
        target.addCollector(collector)
    }

    override fun removeTargets(collector: ITarget.Collector) {
        target.removeCollector(collector)
    }

    override fun onFocusChanged(isFocus: Boolean) {
        // Losing focus pauses auto-dismiss through the showEmpty counter, and regaining focus
        // undoes that pause.
        if(!isFocus) {
            showEmpty()
        } else {
            hideProgramList()
        }
    }

    fun setKeyInputBlocked(blocked: Boolean) {
        keyInputBlocked = blocked
    }

    open fun getState(): State {
        return state
    }

    fun getChannelFor(state: State): XyzChannel? {
        // The safe calls cover only a null category; a bad channel position still throws from
        // List.get.
        return getCategoryFor(state)?.xyzChannelList?.get(state.selectedChannelPos)
    }

    override fun showProgramError(isSuccess: Boolean, msg: String?) {

    }

    @CallSuper
    override fun onChannelClicked(channel: XyzChannel) {
        val likeChannel = channel.clone() as XyzChannel
        likeChannel.channelCategory = ChannelCategory.LIKE
        // Removes the channel's LIKE copy from the favourites category if it is there, then
        // redraws. The method returns after the first category equal to LIKE and throws
        // NoSuchElementException when there is none.
        for (category in mChannelData.categories) {
            if (category == ChannelCategory.LIKE) {
                if(category.xyzChannelList.contains(likeChannel)) {//取消点赞
                    category.xyzChannelList.remove(likeChannel)
                    renderChannels(mChannelData)
                }
                return
            }
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }
}
