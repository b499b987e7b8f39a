/*
 * Extends the Leanback horizontal grid with focus, load-more and selection callbacks for D-pad
 * use. A global focus listener, registered only while the view is attached, turns focus moves into
 * per-child and per-line notifications. A line is a group of numRows consecutive positions. When
 * focus enters the grid, and when scrolling goes idle, load-more listeners fire if the last
 * adapter item has a laid-out holder. Key handling pauses Glide image requests while a key is held
 * and throttles auto-repeat. The base class's single selection-listener slot holds a delegate that
 * fans out to a synchronized list, so callers' set/add/remove calls act on that list.
 */
package com.callara.vlive.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.util.Collections
import kotlin.jvm.JvmOverloads

class TvHorizontalGridView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : HorizontalGridView(context, attrs, defStyleAttr), ViewTreeObserver.OnGlobalFocusChangeListener {

    /**
     * Event time of the last key event passed on to super; auto-repeat events are measured against
     * it.
     */
    private var lastKeyEventTime: Long = 0

    private val childFocusListeners = ArrayList<OnChildFocusChangedListener>()
    private val loadMoreListeners = ArrayList<OnLoadMoreListener>()
    private val lineFocusListeners = ArrayList<OnLineFocusChangedListener>()
    private var scrollListener = OnScrollListener()

    /**
     * Copy of the grid's row count, used to map an adapter position to a line; it is updated
     * through post, so it lags setNumRows until the posted runnable runs.
     */
    private var numRows = 1
    /**
     * -1 means no line is recorded yet; both trackers are reset whenever the grid lacks focus, so
     * the next focus entry always notifies.
     */
    private var lastFocusedLine = -1
    private var lastUnfocusedLine = -1

    // Đảm bảo tất cả Listener trong list luôn phải là synchronizedList
    private val selectionListeners = Collections.synchronizedList(mutableListOf<OnChildViewHolderSelectedListener>())

    init {
        isFocusSearchDisabled = false
        resetFocusTracking()
        // The base class keeps this delegate as its only selection listener; the overrides below
        // redirect callers' listeners into selectionListeners.
        super.setOnChildViewHolderSelectedListener(DelegateOnChildViewHolderSelectedListener())
    }

    /**
     * Returns true for an empty or absent adapter, otherwise only when the last position currently
     * has a view holder, meaning the end of the list has been laid out.
     */
    fun isLastItemLoaded(): Boolean {
        val itemCount = adapter?.itemCount ?: 0
        if (itemCount == 0) return true
        return findViewHolderForAdapterPosition(itemCount - 1) != null
    }

    private fun checkLoadMoreOnFocusLoss() {
        loadMoreIfNeeded()
    }

    fun addOnChildFocusChangedListener(pChildFocusChangedListener: OnChildFocusChangedListener) {
        if (!childFocusListeners.contains(pChildFocusChangedListener)) {
            childFocusListeners.add(pChildFocusChangedListener)
        }
    }

    fun removeOnChildFocusChangedListener(pChildFocusChangedListener: OnChildFocusChangedListener) {
        if (childFocusListeners.contains(pChildFocusChangedListener)) {
            childFocusListeners.remove(pChildFocusChangedListener)
        }
    }

    fun addOnLoadMoreListener(pOnLoadMoreListener: OnLoadMoreListener) {
        if (!loadMoreListeners.contains(pOnLoadMoreListener)) {
            loadMoreListeners.add(pOnLoadMoreListener)
        }
    }

    fun removeOnLoadMoreListener(pOnLoadMoreListener: OnLoadMoreListener) {
        loadMoreListeners.remove(pOnLoadMoreListener)
    }

    fun addOnLineFocusChangedListener(pOnLineFocusChangedListener: OnLineFocusChangedListener) {
        if (!lineFocusListeners.contains(pOnLineFocusChangedListener)) {
            lineFocusListeners.add(pOnLineFocusChangedListener)
        }
    }

    fun removeOnLineFocusChangedListener(pOnLineFocusChangedListener: OnLineFocusChangedListener) {
        lineFocusListeners.remove(pOnLineFocusChangedListener)
    }

    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Image loads pause on the first down event of a press and resume on release, so held-key
        // scrolling doesn't start loads for items it passes over.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            Glide.with(context).pauseRequests()
        } else if (event.action == KeyEvent.ACTION_UP) {
            Glide.with(context).resumeRequests()
        }

        // Auto-repeat events less than 100 ms after the last passed event are consumed;
        // lastKeyEventTime only changes on passed events, so repeats arriving every 50 ms pass at
        // 0, 100, 200 ms and so on.
        if (event.repeatCount > 0 && event.eventTime - lastKeyEventTime < 100) {
            return true
        }

        lastKeyEventTime = event.eventTime
        return super.dispatchKeyEvent(event)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalFocusChangeListener(this)
        addOnScrollListener(scrollListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnGlobalFocusChangeListener(this)
        removeOnScrollListener(scrollListener)
    }

    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        val layoutManager = layoutManager
        if (layoutManager == null || !hasFocus()) {
            resetFocusTracking()
        } else {
            // Focus came from outside the grid, or from no view, so entering the grid may need
            // more data.
            if (oldFocus == null || !isDescendant(oldFocus)) {
                checkLoadMoreOnFocusLoss()
            }
            // The LayoutParams check ensures getPosition is only asked about views laid out by the
            // RecyclerView.
            if (oldFocus != null && oldFocus.parent == this && oldFocus.layoutParams is RecyclerView.LayoutParams) {
                dispatchChildFocus(oldFocus, false, layoutManager.getPosition(oldFocus))
            }
            if (newFocus != null && newFocus.layoutParams is RecyclerView.LayoutParams) {
                dispatchChildFocus(newFocus, true, layoutManager.getPosition(newFocus))
            }
        }

        // If focus leaves the grid while a key is held, the key-up may never reach this view's
        // dispatchKeyEvent, so requests are resumed here.
        val manager = Glide.with(context)
        if (!hasFocus() && manager.isPaused) {
            manager.resumeRequests()
        }
    }

    private fun dispatchChildFocus(view: View, hasFocus: Boolean, pos: Int) {
        try {
            val line = pos / numRows
            val isFirstLine = line == 0
            val isLastLine = adapter?.itemCount ?: 0 <= (line + 1) * numRows

            // A line-focus event fires only when focus lands on a different line. A line-unfocus
            // event fires only if the currently focused child is not on that same line. So moving
            // within one line sends neither.
            if (hasFocus) {
                if (lastFocusedLine != line) {
                    lastFocusedLine = line
                    notifyLineFocusChanged(line, isFirstLine, isLastLine, view, true)
                }
            } else if (lastUnfocusedLine != line &&
                focusedChild?.let { layoutManager?.getPosition(it) }?.div(numRows) != line
            ) {
                lastUnfocusedLine = line
                notifyLineFocusChanged(line, isFirstLine, isLastLine, view, false)
            }

            // Child listeners hear every focus change, whether or not the line changed; any
            // exception from them or from the position math is printed and dropped.
            childFocusListeners.forEach {
                it.onChildFocusChanged(view, hasFocus, pos)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun resetFocusTracking() {
        lastFocusedLine = -1
        lastUnfocusedLine = -1
    }

    /**
     * Walks every ancestor, so it is true for views nested at any depth inside the grid, not only
     * direct children.
     */
    private fun isDescendant(view: View): Boolean {
        var parent = view.parent
        var isChild = false
        while (parent != null) {
            if (parent == this) isChild = true
            parent = parent.parent
        }
        return isChild
    }

    private fun notifyLineFocusChanged(
        line: Int, firstLine: Boolean, lastLine: Boolean, view: View, focused: Boolean
    ) {
        lineFocusListeners.forEach {
            it.onLineFocusChanged(line, firstLine, lastLine, view, focused)
        }
    }

    private fun notifyLoadMore() {
        loadMoreListeners.forEach { it.onLoadMore() }
    }

    private fun loadMoreIfNeeded() {
        if (isLastItemLoaded()) {
            notifyLoadMore()
        }
    }

    private inner class OnScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Checked when scrolling settles, so load-more fires once the final item has been laid
            // out.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                loadMoreIfNeeded()
            }
        }
    }

    override fun setOnChildViewHolderSelectedListener(newListener: OnChildViewHolderSelectedListener?) {
        // Replaces every caller listener, matching the single-listener meaning of a setter;
        // passing null just clears the list.
        selectionListeners.clear()
        addOnChildViewHolderSelectedListener(newListener)
    }

    override fun addOnChildViewHolderSelectedListener(newListener: OnChildViewHolderSelectedListener?) {
        newListener?.let { selectionListeners.add(it) }
    }

    override fun removeOnChildViewHolderSelectedListener(newListener: OnChildViewHolderSelectedListener?) {
        newListener?.let { selectionListeners.remove(it) }
    }

    override fun setNumRows(rows: Int) {
        // The base row count changes at once, while numRows follows on a later pass of the message
        // loop.
        post { numRows = rows }
        super.setNumRows(rows)
    }

    inner class DelegateOnChildViewHolderSelectedListener : OnChildViewHolderSelectedListener() {
        override fun onChildViewHolderSelected(
            parent: RecyclerView?,
            child: RecyclerView.ViewHolder?,
            position: Int,
            subposition: Int
        ) {
            // Cập nhật trạng thái cho các ViewHolder con
            parent?.let { rv ->
                for (i in 0 until rv.childCount) {
                    // Each attached holder implementing SelectableHolder is marked selected only
                    // if it is the newly selected child.
                    val viewHolder = rv.getChildViewHolder(rv.getChildAt(i))
                    (viewHolder as? SelectableHolder)?.setSelected(viewHolder == child)
                }
            }
            // Safe iteration
            runCatching {
                // Each listener is wrapped separately, so one that throws doesn't stop the rest;
                // the outer runCatching also drops errors from the iteration itself.
                selectionListeners.forEach { listener ->
                    runCatching {
                        listener.onChildViewHolderSelected(parent, child, position, subposition)
                    }
                }
            }
        }

        override fun onChildViewHolderSelectedAndPositioned(
            parent: RecyclerView?,
            child: RecyclerView.ViewHolder?,
            position: Int,
            subposition: Int
        ) {
            runCatching {
                // Uses the same per-listener isolation for the callback the base grid sends once
                // the selected child has been positioned.
                selectionListeners.forEach { listener ->
                    runCatching {
                        listener.onChildViewHolderSelectedAndPositioned(parent, child, position, subposition)
                    }
                }
            }
        }
    }

    /**
     * Called for each gain or loss of focus by a grid child, with its adapter position.
     */
    interface OnChildFocusChangedListener {
        fun onChildFocusChanged(child: View, focused: Boolean, pos: Int)
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    /**
     * line is position / numRows; isFirstLine and isLastLine tell where that line sits within the
     * adapter's items.
     */
    interface OnLineFocusChangedListener {
        fun onLineFocusChanged(
            line: Int, isFirstLine: Boolean, isLastLine: Boolean, view: View, focused: Boolean
        )
    }

    companion object
}
