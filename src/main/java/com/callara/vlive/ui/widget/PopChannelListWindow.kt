/*
 * Runs a TV popup that lists categories in a narrow column, shows the selected category's channels
 * in a second grid and can open a program guide panel beside them. renderChannels builds one
 * channel adapter per category in adapterList, indexed by category position; category selection,
 * onStateChanged and cross-category key jumps each pick the channel grid's adapter from that list.
 * showAtLocation does nothing until the category grid has items, so renderChannels must run first.
 * While shown, a global focus listener opens or hides the guide panel and animates the category
 * column's width. dismiss collapses the column and removes that listener and the pending timers.
 */
package com.callara.vlive.ui.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.ViewHolderTask
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.bean.ChannelData
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.contract.IChannelWindow
import com.callara.vlive.lib.R
import com.callara.vlive.ui.adapter.EzAdapter
import com.callara.vlive.ui.holder.PopCategoryHolder
import com.callara.vlive.ui.holder.PopChannelItemHolder
import com.callara.vlive.view.TvVerticalGridView
import kotlin.math.max
import kotlin.math.min

/**
 * @see BaseChannelListWindow
 * @see IChannelWindow.IView
 */
@SuppressLint("RestrictedApi")
class PopChannelListWindow(target: IChannelWindow.IChannelWindowTarget) : BaseChannelListWindow(target, R.layout.layout_pop_channel_window2), IChannelWindow.IView {

    /**
     * Looked up lazily from contentView; the first access happens in the init blocks during
     * construction.
     */
    val categoryGrid: TvVerticalGridView by lazy {
        contentView.findViewById(R.id.tvgv_channel_category)
    }

    val channelGrid: TvVerticalGridView by lazy {
        contentView.findViewById(R.id.tvgv_channel_list)
    }

    val epgView: VerticalEpgView by lazy {
        contentView.findViewById(R.id.vev_epg)
    }

    val epgContainer: LinearLayout by lazy {
        contentView.findViewById(R.id.ll_epg_container)
    }

    val channelNumberPrompt: AppCompatTextView by lazy {
        contentView.findViewById(R.id.tv_channel_number_input_prompt)
    }

    val rightToShowEpgPrompt: AppCompatTextView by lazy {
        contentView.findViewById(R.id.tv_right_to_show_epg)
    }

    val categoryContainer: ConstraintLayout by lazy {
        contentView.findViewById(R.id.cl_category_container)
    }


    /**
     * Only acts when the target category differs from the selected one, and the key interceptor
     * only calls it in that case. The category grid scrolls first, then the channel grid gets the
     * new category's adapter and selection. Key input stays blocked until the selected row exists
     * and can take focus. Example: DPAD_DOWN on the last channel of category 2 of 5 selects
     * category 3, channel 0.
     */
    private fun setSelectListByPosition(state: IChannelWindow.IView.State) {
        if (categoryGrid.selectedPosition != state.selectedCategoryPos) {
            categoryGrid.setSelectedPositionSmooth(state.selectedCategoryPos, object : ViewHolderTask {
                override fun run(holder: RecyclerView.ViewHolder) {
                    channelGrid.adapter = adapterList[state.selectedCategoryPos]
                    channelGrid.selectedPosition = state.selectedChannelPos
                    setKeyInputBlocked(true)
                    // Retry every frame until the selected channel row is laid out, then focus it
                    channelGrid.postDelayed(object : Runnable {
                        override fun run() {
                            // A freshly swapped adapter may not have laid out the selected row
                            // yet, so this polls every 16 ms until the holder appears.
                            val selectedHolder = channelGrid.findViewHolderForAdapterPosition(channelGrid.selectedPosition)
                            if (selectedHolder == null) {
                                channelGrid.postDelayed(this, 16)
                            } else {
                                selectedHolder.itemView.requestFocus()
                                setKeyInputBlocked(false)
                            }
                        }
                    }, 16)
                }
            })
        }
    }


    override fun setProgressVisible(visible: Boolean) {
        rightToShowEpgPrompt.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Held across calls so that each new width animation can cancel the running one and read the
     * fraction it reached.
     */
    private var animator: ValueAnimator? = null
    /**
     * True when the latest animator expands the column; this lets an expansion request interrupt a
     * running collapse.
     */
    private var animatingExpand = false
    private fun animateListWidth(focused: Boolean) {
        // A width of exactly 1 marks the collapsed column. Expansion is skipped when the column is
        // not collapsed, unless a collapse is still running.
        if (focused && categoryContainer.layoutParams.width != 1 && !(animator?.isRunning == true && !animatingExpand)) return
        if (!focused && categoryContainer.layoutParams.width == 1) return
        // The full width is cached in the view's tag. The first call stores layoutParams.width
        // there but uses the measured width for its own animation; later calls read the tag.
        val childWidth = when {
            categoryContainer.tag != null && categoryContainer.tag is Int -> categoryContainer.tag as Int
            else -> {
                categoryContainer.tag = categoryContainer.layoutParams.width
                categoryContainer.width
            }
        }
        animator?.cancel()
        animatingExpand = focused
        // A cancelled animator keeps its fraction, so a collapse starts from the partial width;
        // an expansion, even one that interrupts a collapse, always ends at the full width.
        val lastFraction = if (focused) 1F else animator?.animatedFraction ?: 1F
        animator = ValueAnimator.ofFloat(0F, 1F)
            .apply {
                addUpdateListener {
                    val layoutParams = categoryContainer.layoutParams
                    val fraction = if (focused) it.animatedFraction else 1 - it.animatedFraction
                    // Example: childWidth 300, and a collapse that interrupted an expansion at
                    // fraction 0.5. At animatedFraction 0.2, fraction is 0.8, so width = 300 * 0.8
                    // * 0.5 = 120.
                    layoutParams.width = (childWidth * fraction * lastFraction).toInt()
                    // Clamped to 1 so the width never reaches 0 and keeps matching the collapsed
                    // marker tested above.
                    if (layoutParams.width == 0) {
                        layoutParams.width = 1
                    }
                    categoryContainer.alpha = fraction
                    categoryContainer.layoutParams = layoutParams
                }
                addListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {}

                    override fun onAnimationEnd(animation: Animator?) {
                        // The category grid is frozen once a collapse ends and stays live
                        // while expanded.
                        categoryGrid.isLayoutFrozen = !focused
                    }

                    override fun onAnimationCancel(animation: Animator?) {}

                    // The grid is unfrozen for the whole animation so it can lay out while its
                    // container resizes.
                    override fun onAnimationStart(animation: Animator?) {
                        categoryGrid.isLayoutFrozen = false
                    }
                })
                duration = 300
                start()
            }
    }


    /**
     * Reports true whenever focus is anywhere inside the guide panel.
     */
    override fun getIsPositionLoading(): Boolean {
        return epgContainer.hasFocus()
    }


    /**
     * Brings both grids in line with the given state: it selects the category, swaps the channel
     * adapter only when it differs, then selects the channel. The task runs once the channel row
     * is bound. It either opens the guide for the playing-program case or focuses the row. The !!
     * requires getChannelFor to return a channel for that state.
     */
    override fun onStateChanged(state: IChannelWindow.IView.State) {
        if (categoryGrid.selectedPosition != state.selectedCategoryPos) {
            categoryGrid.selectedPosition = state.selectedCategoryPos
        }
        if (channelGrid.adapter != adapterList[state.selectedCategoryPos]) {
            channelGrid.adapter = adapterList[state.selectedCategoryPos]
        }
        channelGrid.setSelectedPosition(state.selectedChannelPos, object : ViewHolderTask {
            override fun run(holder: RecyclerView.ViewHolder) {
                if (state.isPlayingProgramPos) {
                    onChannelLongPress(getChannelFor(state)!!)
                } else {
                    (holder as BaseHolder<*>).requestItemFocus()
                }
            }
        })
    }

    /**
     * Returns the column to its collapsed state, drops every queued handler message, and removes
     * the focus listener added by showAtLocation. A pending number-prompt hide is cancelled
     * through the Runnable kept in the prompt's tag.
     */
    override fun dismiss() {
        super.dismiss()
        hideEpgContainer()
        animateListWidth(false)
        setProgressVisible(false)
        mainHandler.removeCallbacksAndMessages(null)
        epgContainer.viewTreeObserver.removeOnGlobalFocusChangeListener(focusChangeListener)
        channelNumberPrompt.visibility = View.GONE
        channelNumberPrompt.tag?.apply {
            channelNumberPrompt.removeCallbacks(this as Runnable)
        }
    }

    /**
     * The category grid takes its items from getCategories(), while the channel adapters are
     * rebuilt from channelData.categories, one per category in the same order. Stable ids come
     * from each channel's listId, so listId should be unique within a category. The view type
     * follows the channel's type.
     */
    override fun renderChannels(channelData: ChannelData) {
        categoryGrid.adapter = EzAdapter(getCategories()) { parent, _ ->
            PopCategoryHolder(parent)
        }
        adapterList.clear()
        channelData.categories.forEach { category ->
            val adapterCategory = object : EzAdapter<XyzChannel>(category.xyzChannelList, { parent, _ ->
                PopChannelItemHolder(parent, this@PopChannelListWindow)
            }) {
                override fun getItemId(position: Int): Long {
                    return get(position).listId.toLong()
                }

                override fun getItemViewType(position: Int): Int {
                    return get(position).type
                }
            }
            adapterCategory.setHasStableIds(true)
            adapterList.add(adapterCategory)
        }
    }

    /**
     * One Runnable is kept in the tag and reposted on each entry, so the prompt hides 1000 ms
     * after the last number rather than after the first.
     */
    override fun onNumberEntered(number: Int) {
        channelNumberPrompt.text = number.toString()
        channelNumberPrompt.visibility = View.VISIBLE
        val removeDelay = when {
            channelNumberPrompt.tag != null -> {
                channelNumberPrompt.tag as Runnable
            }
            else -> Runnable {
                channelNumberPrompt.visibility = View.GONE
            }
        }
        channelNumberPrompt.tag = removeDelay
        channelNumberPrompt.removeCallbacks(removeDelay)
        channelNumberPrompt.postDelayed(removeDelay, 1000L)
    }

    /**
     * Rebinds the row so its selected styling updates; the channel variant below does the same.
     */
    override fun onCategorySelected(position: Int) {
        categoryGrid.adapter?.notifyItemChanged(position)
    }

    override fun onChannelSelected(position: Int) {
        channelGrid.adapter?.notifyItemChanged(position)
    }


    private fun hideEpgContainer() {
        epgContainer.visibility = View.GONE
    }

    /**
     * Index i holds the channel adapter for category i. It is filled by renderChannels and read by
     * the selection listeners and onStateChanged.
     */
    private val adapterList = ArrayList<EzAdapter<XyzChannel>>()

    init {
        // Switches the channel list while the user browses categories. It is ignored while the
        // channel grid has focus, because key jumps then change the category themselves. Swaps are
        // debounced by 100 ms: moving through categories 1, 2 and 3 within that time swaps in only
        // category 3's adapter.
        categoryGrid.setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
            override fun onChildViewHolderSelected(parent: RecyclerView?, child: RecyclerView.ViewHolder?, position: Int, subposition: Int) {
                if (channelGrid.hasFocus()) {
                    return
                }
                if (pendingSelectTask != null) {
                    parent?.removeCallbacks(pendingSelectTask)
                }
                val targetAdapter = adapterList[position]
                if (channelGrid.adapter != targetAdapter) {
                    pendingSelectTask = Runnable {
                        if (channelGrid.adapter != targetAdapter) {
                            channelGrid.swapAdapter(targetAdapter, false)
                        }
                    }
                    parent?.postDelayed(pendingSelectTask, 100L)
                }
            }
        })
    }

    private var pendingSelectTask: Runnable? = null

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Ignores the first focus gain, which has no previous view. Any exception thrown inside is
     * swallowed by runCatching.
     */
    private val focusChangeListener = object : ViewTreeObserver.OnGlobalFocusChangeListener {
        override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
            if (oldFocus == null) {
                return
            }
            runCatching {
                if (categoryGrid.hasFocus()) {
                    setProgressVisible(false)
                }
                if (!epgContainer.hasFocus()) {
                    hideEpgContainer()
                }
                // The column expands while the category grid holds focus and collapses otherwise.
                animateListWidth(categoryGrid.hasFocus())
                if (epgContainer.hasFocus()) {
                    // INVISIBLE hides the column while the guide has focus but keeps its layout
                    // space.
                    categoryContainer.visibility = View.INVISIBLE
                } else {
                    categoryContainer.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Returns without showing while no categories are loaded. The focus listener is attached 100
     * ms after showing, so focus changes in that window are not handled. The saved state is then
     * applied to the grids.
     */
    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        val adapter = categoryGrid.adapter
        if (adapter == null || adapter.itemCount == 0) { // 数据尚未加载
            return
        }
        super.showAtLocation(parent, gravity, x, y)
        contentView.postDelayed({
            epgContainer.viewTreeObserver.addOnGlobalFocusChangeListener(focusChangeListener)
        }, 100)
        onStateChanged(getState())
    }

    /**
     * Opens the guide panel for the channel that the channel grid last passed to epgView.
     */
    override fun onChannelLongPress(xyzChannel: XyzChannel) {
        epgView.refreshSelectionWhenShown()
        epgContainer.visibility = View.VISIBLE
    }

    init {
        // Consumes key-up events that the grid did not handle itself.
        channelGrid.setOnUnhandledKeyListener {
            it.action == KeyEvent.ACTION_UP
        }
        channelGrid.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        // Lets vertical navigation cross category boundaries in the channel grid. Returning false
        // leaves the event to the grid's normal handling.
        channelGrid.setOnKeyInterceptListener(object : BaseGridView.OnKeyInterceptListener {
            override fun onInterceptKeyEvent(event: KeyEvent): Boolean {
                val channelPos = channelGrid.selectedPosition
                val categoryPos = categoryGrid.selectedPosition
                val categories = getCategories()
                val state = IChannelWindow.IView.State()
                when (event.action) {
                    KeyEvent.ACTION_DOWN -> when (event.keyCode) {
                        KeyEvent.KEYCODE_DPAD_DOWN -> when {
                            // The last category has no next one, so DPAD_DOWN stays inside the
                            // grid.
                            categoryPos == categories.size - 1 -> return false
                            // 移动
                            channelPos + 1 == channelGrid.adapter?.itemCount -> {
                                state.selectedCategoryPos = min(categoryPos + 1, categories.size - 1)
                                state.selectedChannelPos = 0
                                setSelectListByPosition(state)
                                return true
                            }
                            else -> return false
                        }
                        KeyEvent.KEYCODE_DPAD_UP -> when {
                            categoryPos == 0 -> return false
                            // 移动
                            channelPos == 0 -> {
                                state.selectedCategoryPos = max(categoryPos - 1, 0)
                                // Lands on the previous category's last channel. For example, a
                                // category of 8 channels gives position 7.
                                state.selectedChannelPos = categories[state.selectedCategoryPos].xyzChannelList.size - 1
                                setSelectListByPosition(state)
                                return true
                            }
                            else -> return false
                        }
                    }
                }
                return false
            }
        })
        // No item animator, so notifyItemChanged rebinds rows without a change animation.
        channelGrid.itemAnimator = null
        channelGrid.setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
            override fun onChildViewHolderSelected(parent: RecyclerView?, child: RecyclerView.ViewHolder?, position: Int, subposition: Int) {
                // The selected channel is taken from the parent's current adapter, which may have
                // just been swapped in.
                val channel = (parent?.adapter as EzAdapter<XyzChannel>?)?.get(position)
                channel?.apply {
                    epgView.setChannel(this)
                }
            }
        })
        // Loading switches to the empty view, and finishing hides the program list.
        epgView.setListener(object : VerticalEpgView.Listener {
            override fun onLoadingChanged(loading: Boolean) {
                if (loading) {
                    showEmpty()
                } else {
                    hideProgramList()
                }
            }
        })
        // Collapses the column at construction. Because the width is not yet 1, this also records
        // the column's width in its tag.
        animateListWidth(false)
    }
}
