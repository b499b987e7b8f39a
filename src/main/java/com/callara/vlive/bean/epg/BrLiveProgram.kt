/*
 * Wraps one BrLive XML programme and exposes its fields through the AbstractEpgProgram getters,
 * computing each value on every read rather than storing it. Start and end parse the programme's
 * start and stop strings, so every access can throw ParseException, and each program offers
 * exactly one live-playback url.
 */
package com.callara.vlive.bean.epg

import com.callara.vlive.bean.epg.xml.BrLiveEpgProgram
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone

class BrLiveProgram(bean: BrLiveEpgProgram, private val url: String) : AbstractEpgProgram<BrLiveEpgProgram>(bean) {
    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss Z").apply {
        timeZone = TimeZone.getTimeZone("GMT-2:00")
    }

    override val desc: String
        get() = bean.desc?.text ?: ""

    @get:Throws(ParseException::class)
    override val start: Long
        get() = dateFormat.parse(bean.start).time

    @get:Throws(ParseException::class)
    override val end: Long
        get() = dateFormat.parse(bean.stop).time

    override val id: Int
        get() = bean.title?.hashCode() ?: -1

    override val name: String
        get() = bean.title?.text ?: ""

    override val urls: List<ProgramUrl>
        get() = listOf(ProgramUrl(url, ProgramUrl.LIVE_PLAYBACK_URL))

    override val tvNo: String
        get() = ""
}
