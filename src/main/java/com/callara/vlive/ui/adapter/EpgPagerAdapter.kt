/*
 * Pages EPG program lists in a ViewPager. Each page holds a vertical grid of program items and a
 * text view showing the description of the selected program. Pages are inflated once and cached by
 * position in viewList. setSelectedAndFocusedPosition selects and focuses a row straight away when
 * the page exists. Otherwise it stores the request in the pending fields, and instantiateItem
 * applies it when that page is first built.
 */
package com.callara.vlive.ui.adapter

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.ViewHolderTask
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.lib.R
import com.callara.vlive.ui.holder.EpgWindowProgramItemHolder
import com.callara.vlive.view.TvVerticalGridView
import com.xyz.base.utils.L

class EpgPagerAdapter(private val programsList: List<List<XyzProgram>>) : PagerAdapter() {

    /**
     * Inflated pages keyed by page index. Entries are never removed, so destroyItem only detaches
     * a view and instantiateItem adds the same view back.
     */
    private val viewList = SparseArray<View>()
    override fun getCount() = programsList.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean =
        view == `object`

    /**
     * -1 means no pending request. These fields are set only when setSelectedAndFocusedPosition
     * targets a page that has not been inflated yet.
     */
    private var pendingPagePosition = -1
    private var pendingListPosition = -1

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var view = viewList[position]
        if (null == view) {
            view = LayoutInflater.from(container.context).inflate(
                R.layout.layout_epg_page, container, false
            )
            viewList.put(position, view)
            val programGroupView = view.findViewById<TvVerticalGridView>(R.id.vpg_program_list)
            val programDesc = view.findViewById<AppCompatTextView>(R.id.tv_program_desc)
            programGroupView.adapter = EzAdapter<XyzProgram>(programsList[position]) { parent, _ ->
                EpgWindowProgramItemHolder(parent)
            }
            programGroupView.setOnChildViewHolderSelectedListener(object :
                OnChildViewHolderSelectedListener() {
                override fun onChildViewHolderSelected(
                    parent: RecyclerView,
                    child: RecyclerView.ViewHolder?,
                    position: Int,
                    subposition: Int
                ) {
                    // A negative position means no row is selected, so the description text is
                    // left unchanged.
                    if (position < 0) return
                    val data =
                        (parent.adapter as EzAdapter<*>).get(position) as XyzProgram
                    programDesc.text = data.desc
                }
            })
            // The pending request is only checked while a page is first built. For example,
            // request (2, 5) before page 2 exists; when page 2 is built, row 5 is selected and
            // focused, and both fields go back to -1.
            if (pendingPagePosition == position) {
                pendingPagePosition = -1
                programGroupView.setSelectedPosition(
                    pendingListPosition,
                    object : ViewHolderTask {
                        override fun run(holder: RecyclerView.ViewHolder?) {
                            pendingListPosition = -1
                            holder?.itemView?.requestFocus()
                        }
                    })
            }

        }
        // Both new and cached views are added here, because destroyItem removed the view from the
        // container.
        container.addView(view)
        return view
    }

    fun setSelectedAndFocusedPosition(pagePosition: Int, listPosition: Int) {
        // A page that was inflated and later destroyed is still cached, so it is handled here at
        // once rather than deferred.
        if (viewList[pagePosition] != null) {
            L.log(
                "viewList.valueAt(position) !=null"
            )
            L.log(
                "position $pagePosition"
            )
            val pageView = viewList[pagePosition]
            if (pageView != null) {
                val programGroupView =
                    pageView.findViewById<TvVerticalGridView>(R.id.vpg_program_list)
                programGroupView?.setSelectedPosition(
                    listPosition,
                    object : ViewHolderTask {
                        override fun run(holder: RecyclerView.ViewHolder?) {
                            holder?.itemView?.requestFocus()
                        }
                    })
            }
        } else {
            this.pendingPagePosition = pagePosition
            this.pendingListPosition = listPosition
        }
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // 必须实现此方法，否则会报错
        if (`object` is View) {
            // The view stays in viewList and is reused the next time this page is instantiated.
            container.removeView(`object`)
        }
    }

}
