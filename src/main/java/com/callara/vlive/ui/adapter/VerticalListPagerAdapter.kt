/*
 * Builds a pager whose pages are vertical grids, one for each key of the SparseArray, each listing
 * that key's items. The base SimplePagerAdapter calls the factory lambda with a parent and a page
 * position. The lambda returns a full-size PageList whose EzAdapter gets its holders from
 * createViewHolder, tagged with the same page position. refreshAllPages rebinds the items on the
 * pages held in pageViews. PageList steers D-pad entry so that focus lands on the last row when
 * moving up and on the first row when moving down.
 */
package com.callara.vlive.ui.adapter

import android.content.Context
import android.graphics.Rect
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.widget.ViewHolderTask
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.view.TvVerticalGridView

open class VerticalListPagerAdapter(data: SparseArray<List<Any>>,
                                     createViewHolder: (pagePos:Int, parent: ViewGroup, viewType: Int)-> BaseHolder<Any>)
    :SimplePagerAdapter<List<Any>, VerticalListPagerAdapter.PageList>(data, {
    /**
     * The base passes the parent first and the page position second, which is the reverse of
     * createViewHolder's argument order.
     */
    parent: ViewGroup, pagePos: Int ->
    VerticalListPagerAdapter.PageList(parent.context).apply {
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        adapter = EzAdapter(data.get(pagePos), object :EzAdapter.HolderCreator<Any>{
            override fun createHolder(parent: ViewGroup, viewType: Int): BaseHolder<Any> {
                return createViewHolder(pagePos, parent, viewType)
            }
        })
    }
}) {

    fun refreshAllPages() {
        val pages = pageViews
        for (i in 0 until pages.size()) {
            // Pages with no entry or no adapter are skipped, and a range change over 0 until
            // itemCount redraws every row's contents without adding or removing rows.
            pages.valueAt(i)?.adapter?.apply {
                notifyItemRangeChanged(0, itemCount)
            }
        }
    }

    class PageList(context: Context) : TvVerticalGridView(context), SimplePagerAdapter.IPage {

        override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
            return when(direction) {
                View.FOCUS_UP -> {
                    // Focus moving up arrives from below, so the last item is selected. The task
                    // runs once that position's holder exists, and the cast holds because every
                    // holder comes from createViewHolder as a BaseHolder.
                    setSelectedPosition(adapter!!.itemCount-1, ViewHolderTask { holder ->
                        (holder as BaseHolder<*>).requestItemFocus()
                    })
                    // This reports focus as taken although the item only gains focus later, when
                    // the task runs.
                    true
                }
                View.FOCUS_DOWN -> {
                    setSelectedPosition(0, ViewHolderTask { it ->
                        (it as BaseHolder<*>).requestItemFocus()
                    })
                    true
                }
                else -> {
                    super.requestFocus(direction, previouslyFocusedRect)
                }
            }
        }
    }
}
