/*
 * Shows one EPG date as a short weekday and a day/month label, both formatted from the date's
 * start time. Selection is set on the root view and on both texts, so their selected states change
 * together. There is no arrow and no focus override here.
 */
package com.callara.vlive.ui.holder

import android.annotation.SuppressLint
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.bean.EpgDate
import com.callara.vlive.lib.R
import java.text.SimpleDateFormat
import java.util.Date

class EpgWindowDateHolder(viewGroup: ViewGroup) : BaseHolder<EpgDate>(viewGroup, R.layout.item_epg_window_date) {

    private val tvDayOfWeek: AppCompatTextView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_day_of_week) }
    private val tvDate: AppCompatTextView by lazy { itemView.findViewById<AppCompatTextView>(R.id.tv_date) }


    @SuppressLint("SimpleDateFormat")
    override fun bind(data: EpgDate) {
        super.bind(data)
        tvDayOfWeek.text = SimpleDateFormat("E").format(Date(data.start))
        // Pattern dd/MM shows 5 March as 05/03, with no year.
        tvDate.text = SimpleDateFormat("dd/MM").format(Date(data.start))
    }

    override fun setSelected(selected: Boolean) {
        itemView.isSelected = selected
        tvDayOfWeek.isSelected = selected
        tvDate.isSelected = selected
    }
}
