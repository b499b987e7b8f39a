/*
 * A RecyclerView view holder base that keeps the last bound item and passes each bind on to the
 * subclass's bindItem, so adapters call bind rather than bindItem.
 */
package com.xyz.base.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

abstract class StateHolder<DATA>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private var data: DATA? = null

    /**
     * Inflates with attachToRoot false, since RecyclerView attaches the holder's view itself.
     */
    constructor(parent: ViewGroup, @LayoutRes layoutRes: Int) : this(
        LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
    )

    fun bind(data: DATA, position: Int, count: Int) {
        this.data = data
        bindItem(data, position)
    }

    abstract fun bindItem(data: DATA, position: Int)

    fun getContext(): Context = itemView.context

}
