/*
 * A vertical programme guide panel pairs a column of eleven days, from seven days before today to
 * three days after, with a pager that holds one program list per day and an info view for the
 * focused program. setChannel fetches the channel's programs through EpgManager, and
 * updateProgramPages splits them into per-day pages. refreshSelection then works out off the main
 * thread which day and row to focus. The date list and the pager follow each other through their
 * selection listeners. The pendingChannelLoad and pendingSelectionRefresh flags let work requested
 * while the view is hidden run again from onVisibilityAggregated.
 */
package com.callara.vlive.ui.widget

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.callara.vlive.base.BaseHolder
import com.callara.vlive.bean.EpgDate
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.lib.R
import com.callara.vlive.model.EpgManager
import com.callara.vlive.ui.adapter.EzAdapter
import com.callara.vlive.ui.adapter.ProgramListPageAdapter
import com.callara.vlive.ui.holder.ChannelWindowDateHolder
import com.callara.vlive.utils.ViewHelper
import com.callara.vlive.view.TvVerticalGridView
import com.callara.vlive.view.TvVerticalViewPager
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.utils.L
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.disposables.Disposable
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import kotlin.Pair

/**
 * SimpleDateFormat is built with the default locale for the month label, so this lint check is
 * suppressed.
 */
@SuppressLint("SimpleDateFormat")
class VerticalEpgView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), ViewTreeObserver.OnGlobalFocusChangeListener {

    private val llProgramDateContainer: LinearLayout by lazy {
        findViewById(R.id.ll_program_date_container)
    }

    private val tvMonth: AppCompatTextView by lazy {
        findViewById(R.id.tv_month)
    }

    private val tvgvProgramDateList: TvVerticalGridView by lazy {
        findViewById(R.id.tvgv_program_date_list)
    }

    private val vpgProgramList: TvVerticalViewPager by lazy {
        findViewById(R.id.vpg_program_list)
    }

    private val eivEpgInfo: EpgInfoView by lazy {
        findViewById(R.id.eiv_epg_info)
    }

    private val pbLoading: ProgressBar by lazy {
        findViewById(R.id.pb_loading)
    }

    /**
     * The full program list for the current channel is cleared on a channel change and when a load
     * starts, and updateProgramPages divides it by day.
     */
    private val programs = mutableListOf<XyzProgram>()
    private var channel: XyzChannel? = null
    /**
     * Each of these two disposables is disposed before it is replaced, so at most one load and one
     * selection pass are live.
     */
    private var refreshDisposable: Disposable? = null
    private var programDisposable: Disposable? = null

    /**
     * Set when a channel arrives while hidden, and cleared only in the load's completion callback.
     */
    private var pendingChannelLoad = false

    /**
     * Set while a refresh waits for the view to be shown. It is cleared in refreshSelection's
     * doFinally, which also runs on dispose.
     */
    private var pendingSelectionRefresh = false

    private var listener: Listener? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_vertical_epg, this)

        tvgvProgramDateList.setItemSpacing(resources.getDimension(R.dimen.px12).toInt())
        tvgvProgramDateList.setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
            override fun onChildViewHolderSelected(parent: RecyclerView?,
                           child: RecyclerView.ViewHolder?,
                           position: Int,
                           subposition: Int) {
                // Before the pages exist the pager has no adapter, so the index is stored as its
                // initial page. After that the page follows the date directly.
                if (vpgProgramList.adapter == null) {
                    vpgProgramList.setInitialPosition(position)
                } else {
                    vpgProgramList.currentItem = position
                }

                // The label is the abbreviated month of the selected day's start, such as "Mar" in
                // an English locale. It assumes the adapter holds EpgDate items.
                val sdf = SimpleDateFormat("MMM")
                val adapter = parent!!.adapter as EzAdapter<*>
                val epgDate = adapter.get(position) as EpgDate
                val date = Date(epgDate.start)
                val month = sdf.format(date)
                tvMonth.text = month
            }
        })

        vpgProgramList.noScroll = true
        vpgProgramList.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int,
                                        positionOffset: Float,
                                        positionOffsetPixels: Int) {

            }

            // This is the mirror of the date listener above, which keeps the page index and the
            // date index equal.
            override fun onPageSelected(position: Int) {
                tvgvProgramDateList.setSelectedPositionSmooth(position)
            }
        })

        // The date list is built only here, while refreshSelection and updateProgramPages read it
        // by index.
        updateDates()
    }

    /**
     * Days are counted from local midnight today; -7..3 gives eleven days of 86,400,000 ms each.
     * Every end equals the next day's start, and ranges are inclusive, so a program starting
     * exactly at midnight fits two days. indexOfFirst then picks the earlier day.
     */
    private fun getCurrentEpgDates(): List<EpgDate> {
        val today = Calendar.getInstance()
        today.set(Calendar.HOUR_OF_DAY, 0)
        today.set(Calendar.MINUTE, 0)
        today.set(Calendar.SECOND, 0)
        today.set(Calendar.MILLISECOND, 0)

        return (-7..3).map {
            EpgDate(today.timeInMillis + it * 24 * 3600 * 1000L, today.timeInMillis + (it + 1) * 24 * 3600 * 1000L)
        }
    }

    @SuppressLint("CheckResult")
    private fun refreshSelection() {
        // The background work reads this copy and not the live list, which a new load may clear.
        val dates = getCurrentEpgDates()
        val programs = programs.toList()

        if (programDisposable != null) {
            programDisposable!!.dispose()
        }

        // The program to focus is one on playback, else one on live, else the first. The emitted
        // pair is its day index and its row within that day.
        programDisposable = Flowable.create({ emitter: FlowableEmitter<Pair<Int, Int>> ->
            val program: XyzProgram? = programs.find(XyzProgram::isOnPlayback)
                ?: programs.find(XyzProgram::isOnLive)
                ?: programs.firstOrNull()

            // -1 lies in no day range, so a missing program falls through to today's date.
            var programDatePosition = dates.indexOfFirst {
                (program?.startTime ?: -1) in (it.start..it.end)
            }

            // Fall back to the date containing the current time
            if (programDatePosition < 0) {
                programDatePosition = dates.indexOfFirst {
                    System.currentTimeMillis() in (it.start..it.end)
                }
            }

            // Searching from the first date finds the earliest day whose range holds the program,
            // the same day the position search above, with indexOfFirst, finds.
            var currentDate = dates.firstOrNull { d ->
                programs.filter {
                    it.startTime >= d.start &&
                        it.startTime <= d.end
                }.contains(program)
            }

            // This stays -1 when no day holds the program, including when the list is empty.
            var programListPosition = -1

            currentDate?.let { d ->
                programListPosition = programs.filter {
                    it.startTime >= d.start &&
                        it.startTime <= d.end
                }.indexOf(program)
            }

            L.log("datePosition = $programDatePosition, programListPosition = $programListPosition")

            emitter.onNext(Pair(programDatePosition, programListPosition))
            emitter.onComplete()

        }, BackpressureStrategy.BUFFER)
            .compose(RxHelper.defaultSchedulers())
            .doOnSubscribe {
                // A focused pager is left visible, because making it invisible would take its
                // focus away.
                if (!vpgProgramList.hasFocus()) {
                    vpgProgramList.visibility = View.INVISIBLE
                }
            }.doFinally {
                // doFinally runs on success, error and dispose, so the pager is always shown
                // again.
                vpgProgramList.visibility = View.VISIBLE
                pendingSelectionRefresh = false
            }.subscribe({ (datePosition, programListPosition) ->
                if (!isShown) return@subscribe

                // The date item is focused first. Then every page is refreshed and the computed
                // row is selected on the matching page.
                tvgvProgramDateList.setSelectedPosition(datePosition) {
                    (it as? BaseHolder<*>)?.requestItemFocus()

                    (vpgProgramList.adapter as ProgramListPageAdapter?)?.let {
                        it.refreshAllPages()
                        it.setPageListSelectedPosition(datePosition, programListPosition) {
                            (it as? BaseHolder<*>)?.requestItemFocus()
                        }
                    }
                }
            }) {
                it.printStackTrace()
            }
    }

    /**
     * The listener is told before the progress bar changes.
     */
    private fun setLoading(loading: Boolean) {
        listener?.apply {
            onLoadingChanged(loading)
        }

        pbLoading.visibility = if (loading) View.VISIBLE else View.GONE
    }

    private fun updateDates() {
        tvgvProgramDateList.adapter = EzAdapter(getCurrentEpgDates()) { parent, _ ->
            return@EzAdapter ChannelWindowDateHolder(parent)
        }
    }

    /**
     * channel must already be set; setChannel does that before calling here. Any load still
     * running is disposed first.
     */
    private fun loadChannelPrograms() {
        refreshDisposable?.dispose()
        refreshDisposable =
            EpgManager.getPrograms(channel!!, context)
                .doOnSubscribe {
                    setLoading(true)
                    programs.clear()
                    vpgProgramList.visibility = INVISIBLE
                    vpgProgramList.adapter = null
                }
                .subscribe({
                    vpgProgramList.visibility = VISIBLE
                    programs.addAll(it)
                    // The pages are built before the selection refresh, because refreshSelection
                    // reads the pager's adapter.
                    updateProgramPages()
                    if (pendingSelectionRefresh) {
                        refreshSelection()
                    }
                    setLoading(false)
                }, {
                    // A load replaced by a newer one is disposed first, so its error never arrives.
                    setLoading(false)
                    vpgProgramList.visibility = VISIBLE
                    it.printStackTrace()
                }, {
                    // This flag is cleared only on completion and not on error.
                    pendingChannelLoad = false
                })
    }

    /**
     * Each date gets one page of the programs whose start time falls in its inclusive range, so
     * eleven dates give eleven pages. The selected program is forwarded to the info view, and the
     * pager is moved to the date list's current selection.
     */
    private fun updateProgramPages() {
        vpgProgramList.adapter =
            ProgramListPageAdapter(MutableList(tvgvProgramDateList.adapter?.itemCount ?: 0) { index ->
                programs.run {
                    val epgDate = (tvgvProgramDateList.adapter as EzAdapter<*>?)?.getItem(index) as EpgDate?

                    return@MutableList mutableListOf<XyzProgram>().also { filteredList ->
                        for (p in this) {
                            epgDate?.let {
                                if (p.startTime in (it.start..it.end)) {
                                    filteredList += p
                                }
                            }
                        }
                    }
                }
            }).also {
                it.setProgramSelectedListener { p ->
                    eivEpgInfo.setProgram(p)
                }
            }

        vpgProgramList.currentItem = tvgvProgramDateList.selectedPosition
    }

    /**
     * While the pager holds focus, focus candidates outside this view are dropped, so focus search
     * stays inside the panel.
     */
    override fun addFocusables(views: ArrayList<View>?, direction: Int, focusableMode: Int) {
        super.addFocusables(views, direction, focusableMode)

        if (vpgProgramList.hasFocus()) {
            val it = views?.iterator()
            while (it != null && it.hasNext()) {
                if (!ViewHelper.hasAncestor(it.next(), this))
                    it.remove()
            }
        }
    }

    /**
     * This is the public entry for a selection refresh. When the view is hidden, the refresh is
     * deferred until it is shown.
     */
    fun refreshSelectionWhenShown() {
        if (isShown) {
            refreshSelection()
        } else {
            pendingSelectionRefresh = true
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Removing the listener first stops it from being registered twice after a repeated
        // attach.
        viewTreeObserver.removeOnGlobalFocusChangeListener(this)
        viewTreeObserver.addOnGlobalFocusChangeListener(this)
        // The info view is shown only when the pager already holds focus.
        eivEpgInfo.visibility = if (vpgProgramList.hasFocus()) VISIBLE else GONE
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalFocusChangeListener(this)
        super.onDetachedFromWindow()
    }

    /**
     * The info view shows only when the current page list has focus and at least one row.
     */
    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        vpgProgramList.adapter?.let {
            val pageList = (it as ProgramListPageAdapter).currentPageView
            eivEpgInfo.visibility =
                if (pageList == null || !pageList.hasFocus() || pageList.childCount == 0) GONE else VISIBLE
        }
    }

    /**
     * A pending channel load comes before a refresh, since a finishing load runs the pending
     * refresh itself. Disposing on hide fires doFinally, which clears pendingSelectionRefresh, so
     * a refresh cut off this way does not run again.
     */
    override fun onVisibilityAggregated(isVisible: Boolean) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            super.onVisibilityAggregated(isVisible)
        }

        if (isVisible) {
            if (pendingChannelLoad) {
                loadChannelPrograms()
            } else if (pendingSelectionRefresh) {
                refreshSelection()
            }
        } else {
            programDisposable?.dispose()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // On API 23 the aggregated visibility is forwarded manually
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
            onVisibilityAggregated(isShown)
        }
    }

    /**
     * XyzProgram instances and an equal channel are ignored, so repeated calls do not reload.
     */
    fun setChannel(channel: XyzChannel) {
        if (channel is XyzProgram || this.channel == channel) {
            return
        }

        programs.clear()
        // Set before the load, which reads it.
        this.channel = channel

        // When hidden, the load waits for onVisibilityAggregated.
        if (isShown) {
            loadChannelPrograms()
        } else {
            pendingChannelLoad = true
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    /**
     * The listener receives each loading change that setLoading reports.
     */
    interface Listener {
        fun onLoadingChanged(loading: Boolean)
    }
}
