/*
 * Turns lists of programs into pages for VerticalListPagerAdapter, one page per list keyed by its
 * index, with each row drawn by SimpleProgramItemHolder. Every attached page gets one shared
 * selection listener, which forwards the selected XyzProgram to the callback set through
 * setProgramSelectedListener. setPageListSelectedPosition selects a row at once when the page view
 * exists. Otherwise it saves a retry, which the next onPageAttached runs.
 */
package com.callara.vlive.ui.adapter

import android.util.SparseArray
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.ViewHolderTask
import androidx.recyclerview.widget.RecyclerView
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.ui.holder.SimpleProgramItemHolder

class ProgramListPageAdapter(private val programsList: List<List<XyzProgram>>) :
    VerticalListPagerAdapter(
        SparseArray<List<Any>>().also { data ->
            programsList.forEachIndexed { position, program ->
                data.put(position, program)
            }
        },
        { _, parent, _ ->
            SimpleProgramItemHolder(parent) as BaseHolder<Any>
        }) {

    private var programSelectedListener: ((XyzProgram) -> Unit)? = null
    private val itemSelectedListener: OnChildViewHolderSelectedListener =
        object : OnChildViewHolderSelectedListener() {
            override fun onChildViewHolderSelected(
                parent: RecyclerView?,
                child: RecyclerView.ViewHolder?,
                position: Int,
                subposition: Int
            ) {
                // Negative positions mean nothing is selected, so no program lookup or callback
                // happens.
                if (position >= 0) {
                    val program = (parent?.adapter as EzAdapter<*>).get(position) as XyzProgram
                    programSelectedListener?.invoke(program)
                }
            }

        }

    override fun onPageAttached(view: VerticalListPagerAdapter.PageList, position: Int) {
        view.setOnChildViewHolderSelectedListener(itemSelectedListener)
        // The action is cleared before it runs. It calls setPageListSelectedPosition again, and
        // that call may store a fresh retry if its page is still missing.
        val action = invalidPageAction
        invalidPageAction = null
        action?.invoke()
    }

    fun setProgramSelectedListener(listener: (XyzProgram) -> Unit) {
        programSelectedListener = listener
    }

    // 页面尚未创建时暂存的选中操作，页面创建后执行
    private var invalidPageAction: (() -> Unit)? = null

    fun setPageListSelectedPosition(
        pagePosition: Int, listPosition: Int, task: ViewHolderTask
    ) {
        val lastPosition = count - 1
        // Out-of-range pages are ignored; with 3 lists, page 3 or -1 does nothing.
        if (pagePosition in 0..lastPosition) {
            val pageList: BaseGridView? = getPageView(pagePosition)
            if (null != pageList) {
                pageList.setSelectedPosition(listPosition, task)
            } else {
                // Only one retry is kept, so a later request for a missing page replaces an
                // earlier one. The retry runs on the next page attach, whichever page that is.
                invalidPageAction = {
                    setPageListSelectedPosition(pagePosition, listPosition, task)
                }
            }
        }

    }
}
