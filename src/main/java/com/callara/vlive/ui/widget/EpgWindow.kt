/*
 * Shows one channel's programme guide in a full-screen window. setChannel picks the channel and
 * marks its programmes as pending. They are fetched from EpgManager only while the window shows,
 * either at once or at the next showContent. The result is split into one page per entry of dates,
 * and the selection listener keeps the day list and the pager on the same index. pendingLoad and
 * disposable carry the fetch state between setChannel, showContent and release.
 */
package com.callara.vlive.ui.widget

import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.callara.vlive.base.BaseWindow
import com.callara.vlive.bean.EpgDate
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.lib.R
import com.callara.vlive.model.EpgManager
import com.callara.vlive.ui.adapter.EpgPagerAdapter
import com.callara.vlive.ui.adapter.EzAdapter
import com.callara.vlive.ui.holder.EpgWindowDateHolder
import com.callara.vlive.view.TvVerticalGridView
import io.reactivex.disposables.Disposable
import java.util.Calendar

/**
 * The programme guide of one channel: a list of days (EpgWindowDateHolder) and, for the day
 * selected, a page of its programmes (EpgPagerAdapter); opened with MENU/GUIDE.
 */
class EpgWindow(target: IEpgWindowTarget) : BaseWindow<EpgWindow.IEpgWindowTarget>(target, R.layout.layout_epg_window) {

    /**
     * Looked up from contentView on first use; the init block is what first touches most of these.
     */
    private val tvChannelName: TextView by lazy { contentView.findViewById<TextView>(R.id.tv_epg_channel_name) }
    private val tvgvDates: TvVerticalGridView by lazy { contentView.findViewById<TvVerticalGridView>(R.id.tvgv_epg_date_list) }
    private val vpPrograms: ViewPager by lazy { contentView.findViewById<ViewPager>(R.id.vp_epg_program_pages) }
    private val pbLoading: ProgressBar by lazy { contentView.findViewById<ProgressBar>(R.id.pb_epg_loading) }

    private var channel: XyzChannel? = null
    /**
     * The running programme fetch; disposed when the channel changes or the window is released.
     */
    private var disposable: Disposable? = null
    /**
     * True while the current channel's programmes still need fetching: set by setChannel and by a
     * failed fetch, cleared when a fetch starts.
     */
    private var pendingLoad = false

    /** The days shown: from 7 days ago to 3 days ahead, today at index 7. */
    val dates: List<EpgDate> = Calendar.getInstance().run {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        (-7..3).map { EpgDate(timeInMillis + it * DAY, timeInMillis + (it + 1) * DAY) }
    }

    init {
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.MATCH_PARENT
        isFocusable = true
        // Day holders are bound from dates in order, so a day's list position equals its page
        // index in groupByDate's result.
        tvgvDates.adapter = EzAdapter(dates) { parent, _ -> EpgWindowDateHolder(parent) }
        tvgvDates.setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
            override fun onChildViewHolderSelected(parent: RecyclerView, child: RecyclerView.ViewHolder?, position: Int, subposition: Int) {
                // With no adapter yet there are no pages, so selecting a day before programmes
                // load moves nothing.
                if (vpPrograms.adapter != null) vpPrograms.currentItem = position
            }
        })
    }

    /**
     * Shows the guide of [channel] (a programme stands for its owner); the same channel again
     * keeps what is loaded. Its programmes load when the window is shown.
     */
    fun setChannel(channel: XyzChannel) {
        // Since == calls equals, whether this counts as the same channel depends on XyzChannel's
        // equals.
        val owner = (channel as? XyzProgram)?.owner ?: channel
        if (owner == this.channel) return
        this.channel = owner
        tvChannelName.text = owner.name
        // Stops a fetch still running for the previous channel, so its result cannot fill the
        // pager; the adapter is cleared for the same reason.
        disposable?.dispose()
        vpPrograms.adapter = null
        pendingLoad = true
        if (isShowing) loadPrograms()
    }

    private fun loadPrograms() {
        // Nothing to fetch until setChannel has run.
        val owner = channel ?: return
        pendingLoad = false
        pbLoading.visibility = View.VISIBLE
        disposable = EpgManager.getPrograms(owner, context).subscribe({ programs ->
            pbLoading.visibility = View.GONE
            showPrograms(programs)
        }, {
            pbLoading.visibility = View.GONE
            // Marking the load pending again makes the next showContent retry the fetch.
            pendingLoad = true
            it.printStackTrace()
        })
    }

    private fun showPrograms(programs: List<XyzProgram>) {
        val pages = groupByDate(programs)
        val adapter = EpgPagerAdapter(pages)
        vpPrograms.adapter = adapter
        // Opens on the programme on air, else on today.
        val now = System.currentTimeMillis()
        // Example: at 20:30 with a 20:00 to 21:00 programme today, page is 7 and index is that
        // programme's place in day 7's list. If no programme covers now, page falls back to 7, and
        // index becomes 0 even when that day is empty.
        var page = pages.indexOfFirst { day -> day.any { it.startTime <= now && now < it.endTime } }
        if (page < 0) page = TODAY
        val index = pages[page].indexOfFirst { it.startTime <= now && now < it.endTime }.coerceAtLeast(0)
        vpPrograms.currentItem = page
        // Keeps the date list on the same day as the pager.
        tvgvDates.selectedPosition = page
        adapter.setSelectedAndFocusedPosition(page, index)
    }

    /**
     * One list per day of [dates]: the programmes that start on that day, in the given order.
     */
    fun groupByDate(programs: List<XyzProgram>): List<List<XyzProgram>> =
        dates.map { date -> programs.filter { it.startTime >= date.start && it.startTime < date.end } }

    override fun showContent() {
        // Centred over the target's parent view; a pending load starts only now, so setChannel on
        // a hidden window fetches nothing.
        showAtLocation(target.parentView, Gravity.CENTER, 0, 0)
        if (pendingLoad) loadPrograms()
    }

    override fun onRelease() {
        // Disposing ends the fetch so its callbacks no longer touch this window's views.
        disposable?.dispose()
    }

    interface IEpgWindowTarget : ITarget

    companion object {
        /**
         * One day in milliseconds, 86,400,000; dates uses it to step from local midnight.
         */
        private const val DAY = 24 * 3600 * 1000L
        /**
         * Index of today in dates, the page shown when no programme is on air.
         */
        private const val TODAY = 7
    }
}
