/*
 * Extends the leanback vertical grid with focus-driven callbacks for a TV list. A global focus
 * listener, registered only while the view is attached, maps each item view that gains or loses
 * focus to its adapter position and row, where the row is the position divided by the column
 * count. It then reports child and row focus changes, using focusedLine and unfocusedLine to drop
 * repeated row events. Load-more listeners fire when the last adapter item has a bound view
 * holder; this is checked when scrolling goes idle and when focus enters the grid from outside.
 * Key presses pause Glide requests until key-up, and one internal selection listener fans events
 * out to a list of selection listeners.
 */
package com.callara.vlive.view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import java.util.Collections

open class TvVerticalGridView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : VerticalGridView(context, attrs, defStyleAttr), ViewTreeObserver.OnGlobalFocusChangeListener {
    companion object {
        /**
         * The pool lives in the companion object, so all instances share this one pool.
         */
        val sRecycledViewPool = RecyclerView.RecycledViewPool()

    }

    private val childFocusChangedListeners: ArrayList<OnChildFocusChangedListener> = ArrayList()
    private val loadMoreListeners: ArrayList<OnLoadMoreListener> = ArrayList()
    private val lineFocusChangedListeners: ArrayList<OnLineFocusChangedListener> = ArrayList()
    private val childClickListeners: ArrayList<OnChildClickListener> = ArrayList()
    private var scrollListener: OnScrollListener = OnScrollListener()
    /**
     * This is the column count used to turn an adapter position into a row. It starts at 1, so
     * each item counts as its own row until the update posted by setNumColumns runs.
     */
    private var numColumns = 1
    /**
     * A value of -1 means no row has been reported yet. Rows start at 0, so the first gain or loss
     * after a reset always dispatches.
     */
    private var focusedLine = -1
    private var unfocusedLine = -1
    /**
     * Holds the event time of the last key event that reached the superclass. dispatchKeyEvent
     * compares repeated key events against it.
     */
    private var lastKeyEventTime = 0L
    /**
     * This list is synchronized. Unlike the other listener lists, it accepts duplicates, because
     * its add method does not check contains.
     */
    private val childViewHolderSelectedListeners: MutableList<OnChildViewHolderSelectedListener> =
        Collections.synchronizedList(ArrayList())

    init {
        isFocusSearchDisabled = false
        resetFocusedLines()
        // The delegate is set on the superclass only here. The overrides below keep outside
        // listeners in childViewHolderSelectedListeners, so the delegate is never replaced.
        super.setOnChildViewHolderSelectedListener(DelegateOnChildViewHolderSelectedListener())
    }

    private fun maybeLoadMore() {
        if (shouldLoadMore()) {
            notifyLoadMore()
        }
    }

    private fun resetFocusedLines() {
        unfocusedLine = -1
        focusedLine = unfocusedLine
    }

    private fun shouldLoadMore(): Boolean {
        val adapter = adapter ?: return false
        val count = adapter.itemCount
        // An empty adapter also counts as needing more data. Otherwise loading is triggered only
        // when findViewHolderForAdapterPosition returns non-null for the last position.
        return count == 0 || findViewHolderForAdapterPosition(count - 1) != null
    }

    /**
     * Walks the whole parent chain, so any descendant counts, not just direct children. A null
     * view, or one whose chain never reaches this grid, gives false.
     */
    private fun isChildOfThis(view: View?): Boolean {
        if (view == null) {
            return false
        }
        var isChild = false
        var parent = view.parent
        while (parent != null) {
            if (parent === this) {
                isChild = true
            }
            parent = parent.parent
        }
        return isChild
    }

    private fun maybeLoadMoreOnFocusLost() {
        maybeLoadMore()
    }

    /**
     * Example with numColumns 4 and 10 items: index 9 gives lineNo 2, first false, and last true
     * because 10 <= 12. Index 3 gives lineNo 0, first true, and last false because 10 > 4. A null
     * adapter throws at the !!, the exception is caught, and no listener is called.
     */
    private fun dispatchChildFocusChanged(view: View, hasFocus: Boolean, index: Int) {
        try {
            val lineNo = index / numColumns
            val first = lineNo == 0
            val size = adapter!!.itemCount
            val last = size <= (lineNo + 1) * numColumns

            if (hasFocus) {
                // Gained and lost lines are tracked apart, and a line is reported lost only once
                // focus has left it. resetFocusedLines makes the next line report again.
                if (focusedLine != lineNo) {
                    focusedLine = lineNo
                    dispatchLineFocusChanged(focusedLine, first, last, view, true)
                }
            } else {
                // A loss is skipped while the grid's focused child is still in the same row, so
                // moving sideways within a row reports nothing. When focusedChild is null, the
                // comparison is against null and the loss passes.
                if (unfocusedLine != lineNo &&
                    focusedChild?.let { layoutManager?.getPosition(it) }?.div(numColumns) != lineNo
                ) {
                    unfocusedLine = lineNo
                    dispatchLineFocusChanged(unfocusedLine, first, last, view, false)
                }
            }
            // Child listeners are called every time, whether or not a row event fired.
            for (l in childFocusChangedListeners)
                l.onChildFocusChanged(view, hasFocus, index)
        } catch (e: Exception) {
        }
    }

    private fun dispatchLineFocusChanged(
        line: Int, first: Boolean, last: Boolean, view: View, focused: Boolean
    ) {
        for (l in lineFocusChangedListeners) l.onLineFocusChanged(
            line, first, last, view, focused
        )
    }

    private fun notifyLoadMore() {
        for (l in loadMoreListeners) {
            l.onLoadMore()
        }
    }

    fun addOnChildClickListener(onChildClickListener: OnChildClickListener) {
        if (!childClickListeners.contains(onChildClickListener)) childClickListeners.add(
            onChildClickListener
        )
    }

    fun addOnChildFocusChangedListener(pChildFocusChangedListener: OnChildFocusChangedListener) {
        if (!childFocusChangedListeners.contains(pChildFocusChangedListener)) childFocusChangedListeners.add(pChildFocusChangedListener)
    }

    override fun addOnChildViewHolderSelectedListener(listener: OnChildViewHolderSelectedListener?) {
        if (listener != null) childViewHolderSelectedListeners.add(listener)
    }

    fun addOnLineFocusChangedListener(pOnLineFocusChangedListener: OnLineFocusChangedListener) {
        if (!lineFocusChangedListeners.contains(pOnLineFocusChangedListener)) lineFocusChangedListeners.add(pOnLineFocusChangedListener)
    }

    fun addOnLoadMoreListener(pOnLoadMoreListener: OnLoadMoreListener) {
        if (!loadMoreListeners.contains(pOnLoadMoreListener)) loadMoreListeners.add(pOnLoadMoreListener)
    }

    @SuppressLint("RestrictedApi")
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Glide requests pause on the first key-down of a press and resume on key-up, so images
        // don't load while a held key moves the list.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            Glide.with(context).pauseRequests()
        } else if (event.action == KeyEvent.ACTION_UP) {
            Glide.with(context).resumeRequests()
        }
        // A repeat whose event time is earlier than the last recorded time is consumed without
        // reaching the superclass. Every other event updates lastKeyEventTime and is dispatched.
        if (event.repeatCount > 0 && event.eventTime - lastKeyEventTime < 0L) return true
        lastKeyEventTime = event.eventTime
        return super.dispatchKeyEvent(event)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Both listeners are added here and removed in onDetachedFromWindow, so focus and scroll
        // callbacks run only while the view is attached.
        viewTreeObserver.addOnGlobalFocusChangeListener(this)
        addOnScrollListener(scrollListener)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        viewTreeObserver.removeOnGlobalFocusChangeListener(this)
        removeOnScrollListener(scrollListener)
    }

    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        // A change that leaves no focused view is ignored entirely, including the Glide resume at
        // the end.
        if (newFocus == null) return
        val layoutManager = layoutManager
        // If focus arrives from outside the grid, or from no view, and the grid now holds focus, a
        // load-more check runs.
        if (oldFocus == null || !isChildOfThis(oldFocus)) {
            if (hasFocus()) {
                maybeLoadMoreOnFocusLost()
            }
        }
        if (isChildOfThis(oldFocus)) {
            // Only views with RecyclerView layout params are item views whose position the layout
            // manager can report; descendants with other layout params are skipped.
            if (oldFocus!!.layoutParams is RecyclerView.LayoutParams) {
                dispatchChildFocusChanged(
                    oldFocus, false, layoutManager!!.getPosition(oldFocus)
                )
            }
        }
        if (isChildOfThis(newFocus) && (newFocus.layoutParams is RecyclerView.LayoutParams)) {
            dispatchChildFocusChanged(
                newFocus, true, layoutManager!!.getPosition(newFocus)
            )
        } else {
            // When focus lands anywhere other than an item of this grid, both row markers return
            // to -1. Focus coming back then reports its row again, even if it is the same row.
            resetFocusedLines()
        }
        val rm = Glide.with(context)
        // Key-up normally resumes Glide. If focus leaves the grid while requests are paused, they
        // are resumed here instead.
        if (!hasFocus() && rm.isPaused) rm.resumeRequests()
    }

    fun removeOnChildClickListener(onChildClickListener: OnChildClickListener) {
        if (childClickListeners.contains(onChildClickListener)) childClickListeners.remove(
            onChildClickListener
        )
    }

    fun removeOnChildFocusChangedListener(pChildFocusChangedListener: OnChildFocusChangedListener) {
        if (childFocusChangedListeners.contains(pChildFocusChangedListener)) childFocusChangedListeners.remove(pChildFocusChangedListener)
    }

    override fun removeOnChildViewHolderSelectedListener(listener: OnChildViewHolderSelectedListener?) {
        listener?.let { childViewHolderSelectedListeners.remove(listener) }
    }

    fun removeOnLineFocusChangedListener(pOnLineFocusChangedListener: OnLineFocusChangedListener) {
        if (lineFocusChangedListeners.contains(pOnLineFocusChangedListener)) lineFocusChangedListeners.remove(pOnLineFocusChangedListener)
    }

    fun removeOnLoadMoreListener(pOnLoadMoreListener: OnLoadMoreListener) {
        if (loadMoreListeners.contains(pOnLoadMoreListener)) loadMoreListeners.remove(pOnLoadMoreListener)
    }

    override fun setNumColumns(numColumns: Int) {
        // The field is updated in a posted runnable, so focus callbacks keep dividing by the old
        // column count until it runs. The superclass gets the new value at once.
        post { this.numColumns = numColumns }
        super.setNumColumns(numColumns)
    }

    override fun setOnChildViewHolderSelectedListener(listener: OnChildViewHolderSelectedListener?) {
        // Replaces every registered listener with the given one instead of the superclass's single
        // listener. Passing null just empties the list.
        childViewHolderSelectedListeners.clear()
        addOnChildViewHolderSelectedListener(listener)
    }

    interface OnChildFocusChangedListener {
        fun onChildFocusChanged(view: View, focused: Boolean, index: Int)
    }

    interface OnLineFocusChangedListener {
        fun onLineFocusChanged(
            line: Int, first: Boolean, last: Boolean, view: View, focused: Boolean
        )
    }

    interface OnLoadMoreListener {
        fun onLoadMore()
    }

    interface OnChildClickListener

    private inner class OnScrollListener : RecyclerView.OnScrollListener() {

        override fun onScrollStateChanged(rv: RecyclerView, newState: Int) {
            // A load-more check runs each time scrolling settles.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                maybeLoadMore()
            }
        }

    }

    /**
     * Updates the selected state of [SelectableHolder] children and forwards
     * selection events to the registered listeners.
     */
    inner class DelegateOnChildViewHolderSelectedListener : OnChildViewHolderSelectedListener() {
        override fun onChildViewHolderSelected(
            parent: RecyclerView?, child: RecyclerView.ViewHolder?, position: Int, subposition: Int
        ) {
            if (parent != null) {
                // only the selected child is marked as selected
                for (idx in 0 until parent.childCount) {
                    // Every attached child is visited, so the previously selected holder is
                    // cleared when another becomes selected. A null child clears them all.
                    val holder = parent.getChildViewHolder(parent.getChildAt(idx))
                    if (holder is SelectableHolder) {
                        holder.setSelected(holder === child)
                    }
                }
            }
            try {
                for (l in childViewHolderSelectedListeners) {
                    // runCatching keeps one failing listener from stopping the rest.
                    runCatching {
                        l.onChildViewHolderSelected(parent, child, position, subposition)
                    }
                }
            } catch (e: Throwable) {
            }
        }

        override fun onChildViewHolderSelectedAndPositioned(
            parent: RecyclerView?,
            child: RecyclerView.ViewHolder?,
            position: Int,
            subposition: Int
        ) {
            try {
                for (l in childViewHolderSelectedListeners) {
                    runCatching {
                        l.onChildViewHolderSelectedAndPositioned(parent, child, position, subposition)
                    }
                }
            } catch (e: Throwable) {
            }
        }
    }

}
