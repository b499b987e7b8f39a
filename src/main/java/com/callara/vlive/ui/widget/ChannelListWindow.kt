/*
 * A TV channel-list popup with three vertical grids: channel categories, the channels of the
 * selected category, and the programs of a long-pressed channel. renderChannels keeps one channel
 * adapter per category in categoryPairs, index-aligned with the category grid. Selecting a
 * category swaps the channel grid's adapter after a short delay, and D-pad up/down at either end
 * of a channel list jumps into the neighbouring category. A presenter, built with this window as
 * its view, loads programs for the long-pressed channel. A global focus listener, added in
 * showAtLocation and removed in dismiss, closes the program panel once focus leaves it.
 */
package com.callara.vlive.ui.widget

import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.ViewHolderTask
import androidx.recyclerview.widget.RecyclerView

import com.airbnb.lottie.LottieAnimationView
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.bean.ChannelData
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.contract.IChannelWindow
import com.callara.vlive.lib.R
import com.callara.vlive.model.ChannelWindowModel
import com.callara.vlive.presenter.ChannelWindowPresenter
import com.callara.vlive.ui.adapter.EzAdapter
import com.callara.vlive.ui.holder.CategoryHolder
import com.callara.vlive.ui.holder.ChannelItemHolder
import com.callara.vlive.ui.holder.ProgramItemHolder
import com.callara.vlive.view.TvVerticalGridView
import com.xyz.base.utils.L
import com.xyz.module.support.view.XyzButton

class ChannelListWindow(target: IChannelWindow.IChannelWindowTarget) : BaseChannelListWindow(target, R.layout.layout_channel_window) {

	private val categoryGrid: TvVerticalGridView by lazy{
		contentView.findViewById(R.id.tvgv_channel_category)
	}
	private val channelGrid: TvVerticalGridView by lazy{
		contentView.findViewById(R.id.tvgv_channel_list)
	}
	private val programGrid: TvVerticalGridView by lazy{
		contentView.findViewById(R.id.tvgv_vlive_program_list)
	}
	private val errorText: AppCompatTextView by lazy{
		contentView.findViewById(R.id.tv_vlive_error)
	}
	private val retryButton: XyzButton by lazy{
		contentView.findViewById(R.id.btn_vlive_retry)
	}
	private val errorRetryLayout: LinearLayout by lazy{
		contentView.findViewById(R.id.ll_vlive_err_retry)
	}
	private val programContainer: FrameLayout by lazy{
		contentView.findViewById(R.id.fl_vlive_program_container)
	}
	private val loadingView: LottieAnimationView by lazy{
		contentView.findViewById(R.id.lav_vlive_loading)
	}
	private val programRight: FrameLayout by lazy{
		contentView.findViewById(R.id.fl_vlive_program_right)
	}
	private val arrowIcon: AppCompatImageView by lazy{
		contentView.findViewById(R.id.iv_arrow)
	}
	private val numberInputPrompt: AppCompatTextView by lazy{
		contentView.findViewById(R.id.tv_channel_number_input_prompt)
	}

	/**
	 * Entry i pairs category i with its channel adapter, matching position i of the category grid;
	 * the adapters are refilled in place by renderChannels rather than replaced, so the channel
	 * grid can keep pointing at one.
	 */
	private val categoryPairs: ArrayList<Pair<ChannelCategory, EzAdapter<XyzChannel>>> = ArrayList<Pair<ChannelCategory, EzAdapter<XyzChannel>>>()
	/**
	 * Set by onChannelLongPress and read by the retry button to request the same channel's
	 * programs again.
	 */
	private var currentChannel: XyzChannel? = null
    /**
     * The latest delayed adapter swap posted by category selection, kept so a newer selection can
     * cancel it before it runs.
     */
    private var pendingRunnable: Runnable? = null
	private val presenter: IChannelWindow.IPresenter by lazy{
		ChannelWindowPresenter(context, this, ChannelWindowModel(context))
	}

    /**
     * Ignores the first focus assignment, where oldFocus is null. Focus landing in the category
     * grid hides the right program panel, and focus anywhere outside the program container reloads
     * programs and hides that container; any exception thrown here is swallowed.
     */
    private val focusChangeListener: ViewTreeObserver.OnGlobalFocusChangeListener = object : ViewTreeObserver.OnGlobalFocusChangeListener {
        override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
			if (oldFocus == null) return
            try {
                if (categoryGrid.hasFocus()) {
                    setProgressVisible(false)
                }
                if (!programContainer.hasFocus()) {
                    presenter.loadPrograms()
                    resetWindow()
                }
            } catch (e: Throwable) {
            }
        }
    }
	/**
	 * Shared by the focus listener and dismiss to close the program container and ask the
	 * presenter to reload programs.
	 */
	private fun resetWindow() {
		programContainer.visibility = View.GONE
		presenter.loadPrograms()
	}

    /**
     * The visibility change is posted to the channel grid only when it differs from what is shown
     * now, so repeated calls post nothing. The arrow reads 0 degrees while the program container
     * is shown and 180 otherwise, judged at call time.
     */
    override fun setProgressVisible(visible: Boolean) {
        if (visible && !programRight.isShown) {
            channelGrid.post { programRight.visibility = View.VISIBLE }
        } else if (!visible && programRight.isShown) {
            channelGrid.post { programRight.visibility = View.GONE }
        }
        arrowIcon.setRotation(if (programContainer.isShown) 0f else 180f)
    }

    /**
     * Only drives the loading animation: enabled shows and plays it, disabled hides and pauses it.
     */
    override fun setListEnabled(enabled: Boolean) {
        loadingView.visibility = if (enabled) View.VISIBLE else View.GONE
        if (enabled) {
            loadingView.visibility = View.VISIBLE
            loadingView.playAnimation()
        } else {
            loadingView.visibility = View.GONE
            loadingView.pauseAnimation()
        }
    }

    override fun showProgramError(visible: Boolean, message: String?) {
        if (visible) {
            errorRetryLayout.visibility = View.VISIBLE
            errorText.text = message
            // Retrying selects currentChannel again through the presenter, so it relies on a prior
            // long press having set it.
            retryButton.setOnClickListener { presenter.selectChannel(currentChannel!!) }
        } else {
            errorRetryLayout.visibility = View.GONE
        }
    }

    /**
     * Positions count as loading while the program container holds focus.
     */
    override fun getIsPositionLoading(): Boolean = programContainer.hasFocus()

    init {
        categoryGrid.setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
            override fun onChildViewHolderSelected(parent: RecyclerView?, child: RecyclerView.ViewHolder?, position: Int, subposition: Int) {
                // The swap is skipped while the channel grid has focus, so a category move started
                // from inside the channel list, as setSelectListByPosition does, sets the adapter
                // in its own task instead.
                if (!channelGrid.hasFocus()) {
                    // Cancelling the previous swap means that scrolling quickly through several
                    // categories runs only the last one, 100 ms after it.
                    if (pendingRunnable != null && parent != null) {
                        parent.removeCallbacks(pendingRunnable)
                    }
                    // position indexes categoryPairs directly, which relies on renderChannels
                    // keeping both lists in the same order.
                    val aSelected = categoryPairs[position].second
                    // Swap the channel list with a short delay so fast scrolling through categories stays smooth
                    if (channelGrid.getAdapter() != aSelected) {
                        pendingRunnable = Runnable { channelGrid.swapAdapter(aSelected, false) }
                        parent?.postDelayed(pendingRunnable, 100)
                    }
                }
                // Marks only the selected category row as selected among its siblings, so it keeps
                // a selected state even when focus moves to the channel grid.
                val wrap = child?.itemView?.parent
                if (wrap is ViewGroup) {
                    val group = wrap as ViewGroup
                    for (i in 0 until group.childCount) {
                        val c = group.getChildAt(i)
                        c.isSelected = c == child!!.itemView
                    }
                }
            }
        })
        channelGrid.setOnUnhandledKeyListener { false }
        channelGrid.setHasFixedSize(true)
        channelGrid.setHasTransientState(true)
        // Up on the first channel or down on the last one moves on to the neighbouring category
        channelGrid.setOnKeyInterceptListener(object : BaseGridView.OnKeyInterceptListener {
            override fun onInterceptKeyEvent(ev: KeyEvent): Boolean {
                // Example: category 2 with channel 0 selected and UP pressed selects category 1
                // and its last channel. UP in category 0 returns false, so the grid moves as
                // usual.
                val channelPos = channelGrid.selectedPosition
                val categoryPos = categoryGrid.selectedPosition
                val categoryPairs = getCategories()
                var handled = false
                val state = IChannelWindow.IView.State()
                // Only key-down (action 0) is considered; key-up falls through with handled false.
                if (ev.action == 0) {
                    when (ev.keyCode) {
                        KeyEvent.KEYCODE_DPAD_UP -> if (categoryPos == 0) {
                            return false
                        } else if (channelPos == 0) {
                            state.selectedCategoryPos = 0.coerceAtLeast(categoryPos - 1)
                            // A previous category with no channels gives -1 here.
                            state.selectedChannelPos = categoryPairs!![state.selectedCategoryPos].xyzChannelList.size - 1
                            setSelectListByPosition(state)
                            handled = true
                        }

                        // DOWN in the last category is left to the grid; otherwise only the last
                        // channel jumps to channel 0 of the next category.
                        KeyEvent.KEYCODE_DPAD_DOWN -> if (categoryPos == categoryPairs!!.size - 1) {
                            return false
                        } else if (channelPos + 1 == channelGrid.adapter?.itemCount) {
                            state.selectedCategoryPos = (categoryPairs!!.size - 1).coerceAtMost(categoryPos + 1)
                            state.selectedChannelPos = 0
                            setSelectListByPosition(state)
                            handled = true
                        }
                        else -> {}
                    }
                }
                // false lets the grid handle the key itself, such as moving between channels of
                // the same category.
                return handled
            }
        })
        channelGrid.setItemAnimator(null)
    }

	/**
	 * Nothing happens when the target category is already selected. Otherwise the category grid
	 * scrolls smoothly, and once its holder is ready the channel grid switches to that category's
	 * adapter and focuses the target row; for example, state (1, 4) focuses the fifth channel of
	 * the second category.
	 */
	private fun setSelectListByPosition(state: IChannelWindow.IView.State) {
		if (categoryGrid.selectedPosition != state.selectedCategoryPos) {
			categoryGrid.setSelectedPositionSmooth(state.selectedCategoryPos, ViewHolderTask {
				channelGrid.setAdapter(categoryPairs[state.selectedCategoryPos].second)
				channelGrid.setSelectedPosition(state.selectedChannelPos, ViewHolderTask { holder -> holder.itemView.requestFocus() })
			})
		}
	}

	/**
	 * Exceptions from closing are printed, and cleanup still runs afterwards.
	 */
	override fun dismiss() {
        try {
            categoryGrid.requestFocus()
            super.dismiss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
		resetWindow()
		setProgressVisible(false)
		// Matches the registration in showAtLocation, so a dismissed window no longer reacts to
		// focus changes.
		programContainer.viewTreeObserver.removeOnGlobalFocusChangeListener(focusChangeListener)
        numberInputPrompt.visibility = View.GONE
        // The pending hide task lives in the prompt's tag, set by onNumberEntered; it is cancelled
        // here so it cannot fire after dismissal.
        val tag = numberInputPrompt.tag
        if (null != tag) {
            numberInputPrompt.removeCallbacks(tag as Runnable)
        }
	}

	/**
	 * In non-LIKE categories only the row holding this channel is redrawn. LIKE adapters that do
	 * not contain the channel are redrawn in full.
	 */
	override fun showChannelDetail(channel: XyzChannel) {
		super.showChannelDetail(channel)
		categoryPairs.filter {it.first != ChannelCategory.LIKE }
				.filter { it.second.contains(channel)}
				.forEach { it.second.notifyItemChanged(it.second.indexOf(channel))}
		categoryPairs.filter { it -> it.first == ChannelCategory.LIKE }
				.map { it.second }
				.filterNot { it.contains(channel)}
				.forEach { it.notifyItemRangeChanged(0, it.size) }
	}

	/**
	 * Like showChannelDetail, but every LIKE adapter is redrawn, and positions size through
	 * size+999 are reported removed, so rows past the new size disappear if the liked list shrank.
	 */
	override fun onChannelClicked(channel: XyzChannel) {
		super.onChannelClicked(channel)
		categoryPairs.filter {it.first != ChannelCategory.LIKE }
				.filter { it.second.contains(channel)}
				.forEach { it.second.notifyItemChanged(it.second.indexOf(channel))}
		categoryPairs.filter { it -> it.first == ChannelCategory.LIKE }
				.map { it.second }
				.forEach { it.notifyItemRangeChanged(0, it.size);it.notifyItemRangeRemoved(it.size, 1000)}
	}

	override fun renderChannels(channelData: ChannelData) {
		// The first call creates the category adapter; later calls refill the same adapter and
		// notify changes over its new size.
		if (categoryGrid.adapter == null) {
			categoryGrid.setAdapter(EzAdapter<ChannelCategory>(channelData.categories, object : EzAdapter.HolderCreator<ChannelCategory> {
				override fun createHolder(parent: ViewGroup, viewType: Int): BaseHolder<ChannelCategory> {
					return CategoryHolder(parent)
				}
			}))
		} else {
			val adapter: EzAdapter<ChannelCategory> = categoryGrid.adapter as EzAdapter<ChannelCategory>
			adapter.clear()
			adapter.addAll(channelData.categories)
			adapter.notifyItemRangeChanged(0, adapter.size)
		}
        // Existing channel adapters are reused position by position
        val cache: SparseArray<Pair<ChannelCategory, EzAdapter<XyzChannel>>> = SparseArray()
        // Example: with 3 existing pairs and 5 incoming categories, indices 0 to 2 refill the old
        // adapters and 3 to 4 get new ones. With fewer incoming categories, the surplus old pairs
        // are dropped when categoryPairs is rebuilt.
        for (i in channelData.categories.indices) {
			val cg = channelData.categories[i]
			var pair = categoryPairs.getOrNull(i)
			if (pair != null) {
				pair.second.clear()
				pair.second.addAll(cg.xyzChannelList)
				// A new Pair is built so the slot holds the incoming category object while keeping
				// the existing adapter.
				pair = Pair(cg, pair.second)
			} else {
				pair = Pair(cg, object : EzAdapter<XyzChannel>(cg.xyzChannelList, object : EzAdapter.HolderCreator<XyzChannel> {
					override fun createHolder(parent: ViewGroup, viewType: Int): BaseHolder<XyzChannel> {
                        return ChannelItemHolder(parent, this@ChannelListWindow);
					}
				}) {
					// Stable ids come from each channel's listId, and the view type from its type
					// field.
					override fun getItemId(position: Int): Long {
						return get(position).listId.toLong()
					}

					override fun getItemViewType(position: Int): Int {
						return get(position).type
					}
				}.apply { setHasStableIds(true) })
			}
			cache.put(i, pair)
		}
		categoryPairs.clear()
		// Keys run 0 to n-1, so valueAt returns the pairs in category order.
		repeat(cache.size(), { index -> categoryPairs.add(cache.valueAt(index)) })
    }

	override fun showProgramList(visible: Boolean, xyzPrograms: List<XyzProgram>, position: Int) {
		if (visible) {
			programGrid.visibility = View.VISIBLE
			// A new adapter is built every time the list is shown, and hiding detaches it.
			programGrid.setAdapter(EzAdapter<XyzProgram>(xyzPrograms, object : EzAdapter.HolderCreator<XyzProgram> {
				override fun createHolder(parent: ViewGroup, viewType: Int): BaseHolder<XyzProgram> {
					return ProgramItemHolder(parent,  this@ChannelListWindow)
				}
			}))
			programGrid.setSelectedPosition(position, ViewHolderTask { })
		} else {
			programGrid.setAdapter(null)
			programGrid.visibility = View.GONE
		}
	}

	/**
	 * There are three cases. If the category differs, it is selected at once, the channel adapter
	 * is set, and 300 ms later the channel is selected and focused. If only the channel differs,
	 * just the delayed selection runs. If both match, the already-laid-out row is focused
	 * immediately unless the program grid holds focus. In every case isPlayingProgramPos also
	 * sends a synthetic DPAD_RIGHT key-down to the focused channel row.
	 */
	override fun onStateChanged(state: IChannelWindow.IView.State) {
		L.log(">>>> $state")
		if (categoryGrid.selectedPosition != state.selectedCategoryPos) {
			categoryGrid.setSelectedPosition(state.selectedCategoryPos, ViewHolderTask { })
			// Indexes categoryPairs by the state's category, so the state must match the
			// categories last rendered.
			channelGrid.setAdapter(categoryPairs[state.selectedCategoryPos].second)
			channelGrid.postDelayed({ channelGrid.setSelectedPosition(state.selectedChannelPos, object : ViewHolderTask {
				override fun run(holder: RecyclerView.ViewHolder) {
					holder.itemView.requestFocus()
					if (state.isPlayingProgramPos) {
						holder.itemView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
					}
				}
			}) }, 300)
		} else if (state.selectedChannelPos != channelGrid.selectedPosition) {
			channelGrid.postDelayed({
                channelGrid.setSelectedPosition(state.selectedChannelPos, object : ViewHolderTask {
					override fun run(holder: RecyclerView.ViewHolder) {
						holder.itemView.requestFocus()
						if (state.isPlayingProgramPos) {
							holder.itemView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
						}
					}
				})
            }, 300)
		} else {
			// This only finds rows currently laid out; an off-screen channel yields null and
			// nothing is focused.
			val holder = channelGrid.findViewHolderForAdapterPosition(state.selectedChannelPos)
			if (null != holder && null != holder.itemView && !programGrid.hasFocus()) {
				holder.itemView.requestFocus()
                if (state.isPlayingProgramPos) {
                    holder.itemView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
                }
			}
		}
	}

    /**
     * Each entry shows the prompt and reposts one hide task, created once and kept in the tag, so
     * the prompt hides 1 s after the last entry; entries at 0 s and 0.6 s hide it at 1.6 s.
     */
    override fun onNumberEntered(number: Int) {
        numberInputPrompt.setText(number.toString())
        numberInputPrompt.visibility = View.VISIBLE
        // The prompt keeps its hide task in the view tag
        var tag = numberInputPrompt.tag
        if (null == tag) {
            tag = Runnable { numberInputPrompt.visibility = View.GONE }
        }
        numberInputPrompt.tag = tag
        numberInputPrompt.removeCallbacks(tag as Runnable)
        numberInputPrompt.postDelayed(tag, 1000)
    }

    override fun showAtLocation(parent: View, gravity: Int, x: Int, y: Int) {
        // The window is not shown before a non-empty category list has been rendered.
        if (null == categoryGrid.adapter || categoryGrid.adapter!!.itemCount == 0) return
        super.showAtLocation(parent, gravity, x, y)
		// Removing before adding keeps repeated shows from registering the listener twice.
		programContainer.viewTreeObserver.removeOnGlobalFocusChangeListener(focusChangeListener)
        programContainer.viewTreeObserver.addOnGlobalFocusChangeListener(focusChangeListener)
        // Restores category, channel and focus from the current state once the window is on
        // screen.
        onStateChanged(getState())
    }

	/**
	 * Opens the program container, remembers the channel for retry, and asks the presenter to load
	 * its programs.
	 */
	override fun onChannelLongPress(xyzChannel: XyzChannel) {
		programContainer.visibility = View.VISIBLE
		currentChannel = xyzChannel
		presenter.selectChannel(xyzChannel)
	}
}
