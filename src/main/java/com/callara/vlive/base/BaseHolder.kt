/*
 * Serves as a RecyclerView holder base that inflates its item layout from the parent and keeps the
 * last bound item, with optional lifecycle hooks for subclasses.
 */
package com.callara.vlive.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.callara.vlive.view.SelectableHolder

/**
 * The item view is inflated with attachToRoot false, leaving attachment to RecyclerView.
 */
abstract class BaseHolder<T>(parent: ViewGroup, @LayoutRes layoutRes: Int)
    : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false))
    , SelectableHolder{

    /**
     * This is null until the first bind, and only bind can set it.
     */
    var data: T? = null
        private set

    val itemContext: Context
        get() = itemView.context

    override fun setSelected(isSelected: Boolean) {

    }

    fun setOnClickListener(onClickListener: View.OnClickListener) {

    }

    /**
     * Stores the bound item; overrides must call super.
     */
    @CallSuper
    open fun bind(data: T) {
        this.data = data
    }

    /**
     * Focuses the whole item view by default.
     */
    open fun requestItemFocus() {
        itemView.requestFocus()
    }

    /**
     * Empty hooks that overrides extend, calling super.
     */
    @CallSuper
    open fun onItemAttached() {}

    @CallSuper
    open fun onItemRecycled() {}
}
