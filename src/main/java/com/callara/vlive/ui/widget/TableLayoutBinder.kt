/*
 * Inflates name/value rows into a TableLayout and fills their two text views. On its first bind
 * each row caches a ViewHolder in its tag, so bindValue can later update that row's value without
 * searching its views again.
 */
package com.callara.vlive.ui.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TextView
import com.callara.vlive.lib.R

/**
 * Controller for adding information.
 */
class TableLayoutBinder(private val context: Context, val tableLayout: TableLayout) {

    class ViewHolder {
        var nameView: TextView? = null
        var valueView: TextView? = null

        fun setNameText(name: String?) {
            nameView?.text = name
        }

        fun setValueText(value: String?) {
            valueView?.text = value
        }
    }

    fun addRow(layoutId: Int, name: String?, value: String?): View {
        // Inflated without attaching so the table's layout params still apply, then filled before
        // it is added.
        val row = LayoutInflater.from(context).inflate(layoutId, tableLayout, false) as ViewGroup
        bindRow(row, name, value)
        tableLayout.addView(row)
        return row
    }

    fun addRowFromResource(nameId: Int, value: String?): View {
        return addMediaInfoRow(context.getString(nameId), value)
    }

    fun addMediaInfoRow(title: String?, value: String?): View {
        return addRow(R.layout.table_media_info_row2, title, value)
    }

    fun getOrCreateHolder(rowView: View): ViewHolder {
        // Reuses the tag when it is a ViewHolder. On first use the row must contain TextViews with
        // ids name and value, and a non-null tag of any other type makes the cast throw.
        return (rowView.tag as ViewHolder?) ?: ViewHolder().apply {
                nameView = rowView.findViewById<View>(R.id.name) as TextView
                valueView = rowView.findViewById<View>(R.id.value) as TextView
                rowView.tag = this
            }
    }

    fun bindRow(rowView: View, name: String?, value: String?) {
        val holder = getOrCreateHolder(rowView)
        holder.setNameText(name)
        holder.setValueText(value)
    }

    fun bindValue(rowView: View, value: String?) {
        getOrCreateHolder(rowView).setValueText(value)
    }
}
