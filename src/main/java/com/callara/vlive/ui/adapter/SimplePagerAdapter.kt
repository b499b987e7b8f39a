/*
 * A generic PagerAdapter that builds one page view per SparseArray entry using the given factory,
 * caches views by position and reuses them. Each instantiation adds the view, calls
 * onPageAttached, and binds data to IPage views. destroyItem removes the view, calls
 * onPageDetached and recycles IPage views. setPrimaryItem records the current position for
 * currentPageView.
 */
package com.callara.vlive.ui.adapter

import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

@Suppress("MemberVisibilityCanBePrivate", "unused")
open class SimplePagerAdapter<DATA : Any, VIEW : ViewGroup>(
    private val data: SparseArray<DATA>,
    private val createPageView: (ViewGroup, Int) -> VIEW
) : PagerAdapter() {

    val pageViews = SparseArray<VIEW>()

    /**
     * This stays -1 until the pager sets a primary item, so currentPageView is null before then.
     */
    private var currentPosition: Int = -1
    val currentPageView: VIEW?
        get() = getPageView(currentPosition)

    override fun isViewFromObject(view: View, obj: Any): Boolean = view == obj
    fun getPageView(position: Int): VIEW? = pageViews[position]

    open fun onPageAttached(view: VIEW, position: Int) {}
    open fun onPageDetached(view: VIEW, position: Int) {}

    override fun setPrimaryItem(
        container: ViewGroup, position: Int, obj: Any
    ) {
        currentPosition = position
    }

    /**
     * Pages are numbered 0 to size-1, so data needs a key for each of those positions; a missing
     * key makes the !! in instantiateItem throw for IPage views.
     */
    override fun getCount(): Int = data.size()

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var pageView = pageViews.get(position)
        if (null == pageView) {
            pageView = createPageView.invoke(container, position)
            pageViews.put(position, pageView)
        }
        container.addView(pageView)
        // onPageAttached runs before bindData, so subclasses see the view on each attach before it
        // gets its data.
        onPageAttached(pageView, position)
        if (pageView is IPage) {
            pageView.bindData(data[position]!!, position)
        }
        return pageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        if (obj is View) {
            container.removeView(obj)
            onPageDetached(obj as VIEW, position)
            if (obj is IPage) {
                obj.recycle(position)
            }
        }
    }

    interface IPage {
        fun bindData(data: Any, position: Int) {}
        fun recycle(position: Int) {}
    }
}
