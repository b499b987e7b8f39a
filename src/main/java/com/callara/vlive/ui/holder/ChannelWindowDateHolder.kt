/*
 * Shows one EPG date as a day of the month and a short weekday, with a right arrow that appears
 * only while the date is selected. bind fills both texts from the date's start time and hides the
 * arrow. setSelected then marks the container and both texts as selected and shows the arrow.
 * requestItemFocus gives focus to the container instead of the root view.
 */
package com.callara.vlive.ui.holder

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import android.widget.LinearLayout
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.bean.EpgDate
import com.callara.vlive.lib.R
import java.text.SimpleDateFormat
import java.util.Date

class ChannelWindowDateHolder(viewGroup: ViewGroup) : BaseHolder<EpgDate>(viewGroup, R.layout.item_epg_date) {

    private val llProgramDateContainer: LinearLayout by lazy { itemView.findViewById<LinearLayout>(R.id.ll_program_date_container) }
    private val tvProgramDate: AppCompatTextView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_program_date) }
    private val tvProgramWeek: AppCompatTextView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_program_week) }
    private val ivRight: AppCompatImageView by lazy { itemView.findViewById<AppCompatImageView>(R.id.iv_right) }


    override fun requestItemFocus() {
        llProgramDateContainer.requestFocus()
    }

    @SuppressLint("SimpleDateFormat")
    override fun bind(data: EpgDate) {
        super.bind(data)
        // Date reads data.start as epoch milliseconds. Pattern dd gives a two-digit day in the
        // default time zone, so the 5th shows as 05.
        tvProgramDate.text = SimpleDateFormat("dd").format(Date(data.start))
        // Pattern E gives the default locale's short weekday name, for example Mon in English.
        tvProgramWeek.text = SimpleDateFormat("E").format(Date(data.start))
        // The arrow is hidden on every bind so a reused view does not keep it. setSelected shows
        // it only for the selected date.
        ivRight.visibility = View.INVISIBLE
    }

    override fun setSelected(selected: Boolean) {
        llProgramDateContainer.isSelected = selected
        tvProgramDate.isSelected = selected
        tvProgramWeek.isSelected = selected
        ivRight.visibility = if (selected) View.VISIBLE else View.INVISIBLE
    }
}
