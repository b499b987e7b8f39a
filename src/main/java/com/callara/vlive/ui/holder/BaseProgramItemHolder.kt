/*
 * Gives program rows a click that asks PlayManager to play the bound XyzProgram, and when the
 * result is true, rebinds every row of the enclosing RecyclerView.
 */
package com.callara.vlive.ui.holder

import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.recyclerview.widget.RecyclerView
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.presenter.PlayManager

open class BaseProgramItemHolder(parent: ViewGroup, layoutId: Int):BaseHolder<XyzProgram>(parent, layoutId){
    override fun requestItemFocus() {
        itemView.requestFocus()
    }

    /**
     * Subclasses that override bind must call this so the click listener is installed, and each
     * bind replaces the previous listener.
     */
    @CallSuper
    override fun bind(data: XyzProgram) {
        super.bind(data)
        itemView.setOnClickListener{
            PlayManager.tryPlay(data).subscribe {
                if (it) {
                    // Expects the item view's direct parent to be the RecyclerView.
                    val recyclerView = itemView.parent as RecyclerView
                    recyclerView.adapter?.apply {
                        val itemCount = itemCount
                        notifyItemRangeChanged(0, itemCount)
                    }
                }
            }
        }
    }
}
