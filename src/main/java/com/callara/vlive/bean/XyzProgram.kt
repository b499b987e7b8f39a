/*
 * Represents one EPG program as a channel entry, linked to its neighbours through last and next so
 * that a schedule forms a doubly linked chain. The companion's apply builds a program from an
 * EpgProgram and attaches its owning channel, whose category and play config the program then
 * reads through. Timing comes from the chain: endTime and isOnLive defer to the next program's
 * start, while getList and programIndex rebuild the whole chain on each call. Equality rests on
 * startTime alone, so indexOf and isOnPlayback match programs by their start.
 */
package com.callara.vlive.bean

import android.annotation.SuppressLint

import com.callara.vlive.bean.epg.EpgProgram
import com.callara.vlive.presenter.PlayManager

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.LinkedList

class XyzProgram : XyzChannel() {
    var startTime = 0L

    // the next program's start wins over the stored end time
    var endTime = 0L
        get() = next?.startTime ?: field

    var desc: String? = null
    var last: XyzProgram? = null
    var next: XyzProgram? = null

    /**
     * Setting the owner also copies its category into the inherited field as a fallback, but the
     * getter below still prefers the owner's current value.
     */
    var owner: XyzChannel? = null
        set(value) {
            channelCategory = value?.channelCategory
            field = value
        }

    /**
     * Recomputed on every read by rebuilding the chain, and indexOf uses equals, so the first
     * program with the same startTime wins.
     */
    var programIndex: Int = 0
        get() = getList().indexOf(this)
        private set

    override var channelCategory: ChannelCategory?
        get() = owner?.channelCategory ?: super.channelCategory
        set(category) {
            super.channelCategory = category
        }

    override val isPlayable: Boolean
        get() = when (type) {
            2 -> true//tvlive
            // Catch-up needs an owner that allows playback and a start after midnight playbackDays
            // days back. The start must also not be in the future, and the program must not be on
            // air now.
            3 -> {//回看
                (owner != null
                        && owner!!.canPlayback
                        && isInDays(-playConfig.playbackDays)
                        && isAfterNow.not()
                        && isOnLive.not())
            }
            else -> false
        }

    val start: String
        get() {
            return getTimeString(startTime)
        }

    val end: String
        get() {
            return getTimeString(endTime)
        }

    /**
     * Compares only DAY_OF_YEAR, so a program with the same day number in another year counts as
     * the same day.
     */
    fun isFirstProgramOfDay(): Boolean {
        return when {
            last == null -> true
            Calendar.getInstance().apply { timeInMillis = last!!.startTime }.get(Calendar.DAY_OF_YEAR) == Calendar.getInstance().apply { timeInMillis = this@XyzProgram.startTime }.get(
                Calendar.DAY_OF_YEAR
            ) -> false
            else -> true
        }
    }

    fun isLastProgramOfDay(): Boolean {
        return when {
            next == null -> true
            Calendar.getInstance().apply { timeInMillis = next!!.startTime }.get(
                Calendar.DAY_OF_YEAR
            ) == Calendar.getInstance().apply { timeInMillis = this@XyzProgram.startTime }.get(
                Calendar.DAY_OF_YEAR
            ) -> false
            else -> true
        }
    }

    val isBeforeNow: Boolean
        get() = System.currentTimeMillis() > startTime

    /**
     * Moves today's midnight (hour, minute and second cleared) by days and tests whether startTime
     * is later; for example, days = -7 accepts programs starting after midnight seven days ago.
     */
    fun isInDays(days: Int): Boolean {
        val head = Calendar.getInstance()
        head.timeInMillis = System.currentTimeMillis()
        head.set(Calendar.HOUR_OF_DAY, 0)
        head.set(Calendar.MINUTE, 0)
        head.set(Calendar.SECOND, 0)
        head.add(Calendar.DAY_OF_YEAR, days)
        return head.timeInMillis < startTime
    }

    val isAfterNow get() = System.currentTimeMillis() <= startTime

    val isOnLive: Boolean get() {
        // a live head program counts as on air when no other program of its list is
        if (last == null && this.type == 2) {
            // In a chain linked both ways, every other element has a last, so their isOnLive calls
            // skip this branch instead of recursing back here.
            if (getList().filter { it != this }.count { program -> program.isOnLive } == 0) {
                return true
            }
        }
        val now = System.currentTimeMillis()
        val realEnd = next?.startTime ?: endTime
        val realStart = startTime
        // Both bounds are inclusive: a program is on air from its start through the next program's
        // start, or through its stored end if it is the tail.
        return when {
            realStart > now -> false
            realEnd < now -> false
            else -> true
        }
    }

    val isOnPlayback: Boolean
        get() = this == PlayManager.getCurrentChannel()

    override fun equals(other: Any?): Boolean {
        // Equal whenever the string hashes of the start times match, regardless of name, channel
        // or type.
        return other is XyzProgram && other.hashCode() == this.hashCode()
    }

    override fun hashCode(): Int = startTime.toString().hashCode()

    override val playConfig: PlayConfig
        get() = owner?.playConfig ?: super.playConfig

    override val listId: Int
        get() = -2

    companion object {
        @SuppressLint("SimpleDateFormat")
        private val dateFormat = SimpleDateFormat("HH:mm")
        private fun getTimeString(time: Long): String {
            return dateFormat.format(Date(time))
        }

        /**
         * EPG types 1 and 2 become type 3, which isPlayable treats as catch-up, and any other type
         * becomes live type 2. Owner is set last, so its category is copied after all other
         * fields.
         */
        fun apply(epgProgram: EpgProgram, xyzChannel: XyzChannel): XyzProgram {
            return XyzProgram().also {
                it.name = epgProgram.name
                it.urls = epgProgram.urls.map { XyzUrl.apply(it) }.toMutableList()
                it.id = epgProgram.id
                it.rawId = epgProgram.id
                it.startTime = epgProgram.start
                // Only read through endTime when this program has no next.
                it.endTime = epgProgram.end
                it.desc = epgProgram.desc
                it.type = when (epgProgram.type) {
                    1, 2 -> 3
                    else -> 2
                }
                it.owner = xyzChannel
            }
        }
    }

    /**
     * Walks last links to the head, then next links to the tail, and a lone program yields a
     * one-element list. For h→a→b, the loop adds a, stops at b because b.next is null, and the
     * trailing add appends b.
     */
    fun getList(): List<XyzProgram> {
        var head = last
        while (head?.last != null) {
            head = head.last
        }
        val h = head ?: this
        val list = LinkedList<XyzProgram>()
        list.add(h)
        var next = h.next
        while (next?.next != null) {
            list.add(next)
            next = next.next
        }
        if (next != null)
            list.add(next)
        return list
    }
}
