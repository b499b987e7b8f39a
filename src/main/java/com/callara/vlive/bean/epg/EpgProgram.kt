/*
 * Converts three source program shapes (BrLive XML programmes, SvcEpgBean and ProgramBean) into
 * one flat, serializable Room entity stored in the epg table. Each apply overload creates a fresh
 * instance, fills every field, and tags it with a type constant naming its source. The caller's
 * rawId is stored alongside, and times are normalized to epoch milliseconds. XyzEpg calls these
 * overloads to build its program lists.
 */
package com.callara.vlive.bean.epg

import android.net.Uri
import androidx.room.Entity
import androidx.room.TypeConverters
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.callara.vlive.bean.epg.xml.BrLiveEpgProgram
import com.callara.vlive.data.ProgramUrlTypeConverter
import com.xyz.base.service.live.bean.SvcEpgBean
import com.xyz.base.service.live.bean.vlive.PlayingBean
import com.xyz.base.service.live.bean.vlive.ProgramBean
import com.xyz.base.utils.kt.firstNonBlank
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.TimeZone

/**
 * Rows are keyed by rawId plus start, so two programs from one source starting at the same
 * millisecond share a key.
 */
@Entity(tableName = "epg", primaryKeys = ["rawId", "start"])
@TypeConverters(ProgramUrlTypeConverter::class)
class EpgProgram : Serializable {
    companion object {
        private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss Z").apply {
            timeZone = TimeZone.getTimeZone("GMT-2:00")
        }

        /**
         * Only this overload can return null: any exception while converting, such as a malformed
         * start or stop, is printed and swallowed.
         */
        fun apply(program: BrLiveEpgProgram, url: String, rawId: Int): EpgProgram? {
            try {
                var epgProgram = EpgProgram()
                epgProgram.id = program.title?.hashCode() ?: -1
                epgProgram.name = program.title?.text ?: ""
                // The pattern ends in a zone offset, so the instant comes from the offset in the
                // text; text that does not match the pattern throws, which lands in the catch.
                epgProgram.start = dateFormat.parse(program.start).time
                epgProgram.end = dateFormat.parse(program.stop).time
                epgProgram.desc = program.desc?.text ?: ""
                epgProgram.urls = listOf(ProgramUrl(url, ProgramUrl.LIVE_PLAYBACK_URL))
                epgProgram.tvNo = ""
                epgProgram.type = TYPE_BRLIVEEPGPROGRAM
                epgProgram.rawId = rawId
                return epgProgram
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }

        /**
         * Unlike the BrLive overload, nothing here is caught, so a failure propagates to the
         * caller.
         */
        fun apply(bean: SvcEpgBean, url: String, rawId: Int): EpgProgram {
            var program = EpgProgram()
            program.id = bean.startTime
            program.name = bean.title.firstNonBlank()
            // Source times are in seconds and are scaled to milliseconds, for example 90 becomes
            // 90000.
            program.start = bean.startTime.toLong() * 1000
            program.end = bean.endTime.toLong() * 1000
            program.desc = bean.shortSynopsis ?: ""
            program.urls = listOf(ProgramUrl(url, ProgramUrl.LIVE_PLAYBACK_URL))
            // bean.tvNo must be non-null, or this throws a NullPointerException.
            program.tvNo = bean.tvNo!!
            program.type = TYPE_EZLIVEEPGPROGRAM
            program.rawId = rawId
            return program
        }

        fun apply(bean: ProgramBean, rawId: Int): EpgProgram {
            var program = EpgProgram()
            program.id = bean.vedioId
            program.name = bean.albumTitle.firstNonBlank(bean.albumName)
            program.start = bean.startTimeC
            program.end = bean.endTimeC
            program.rawId = rawId
            // When contentType is "1" the description is empty. If bean.name parses as an integer,
            // it is appended to the program name, for example name "News" and bean.name "12" give
            // "News - 12"; otherwise bean.name is used, or "" if it is null.
            program.desc = when (bean.contentType) {
                "1" -> ""
                else -> {
                    bean.name?.toIntOrNull()?.let {
                        "${program.name} - ${bean.name}"
                    } ?: bean.name ?: ""
                }
            }

            // The anonymous TypeToken keeps the generic element type so that Gson builds ListBean
            // objects. A null or empty playUrlList makes fromJson return null, which becomes an
            // empty list, so urls is always assigned.
            val type = object : TypeToken<List<PlayingBean.ListBean>>() {}.type
            val playList: List<PlayingBean.ListBean> = Gson().fromJson(bean.playUrlList, type) ?: emptyList()
            program.urls = playList.map {
                // Only contentType "5" is treated as YouTube; every other value, including null,
                // is treated as an SVC VOD url.
                val urlType = when (it.contentType) {
                    "5" -> ProgramUrl.YOUTUBE_URL
                    else -> ProgramUrl.SVC_VOD_URL
                }
                val urlString = when (urlType) {
                    ProgramUrl.YOUTUBE_URL -> {
                        // The video id is the "v" query parameter; otherwise the raw url is used as the id
                        "https://www.youtube.com/watch?v=${kotlin.runCatching { Uri.parse(it.m3u8Url).getQueryParameter("v") ?: it.m3u8Url }.getOrDefault(it.m3u8Url)}"
                    }
                    else -> {
                        // A null m3u8Url yields an empty url string rather than dropping the
                        // entry.
                        it.m3u8Url ?: ""
                    }
                }

                ProgramUrl(urlString, urlType)
            }
            // vedioId serves as both id and tvNo for these programs.
            program.tvNo = bean.vedioId.toString()
            program.type = TYPE_VLIVELIVEEPGPROGRAM
            return program
        }

        const val TYPE_BRLIVEEPGPROGRAM = 1
        const val TYPE_EZLIVEEPGPROGRAM = 2
        const val TYPE_VLIVELIVEEPGPROGRAM = 3
    }

    /**
     * Every apply overload assigns these lateinit fields. An instance built directly throws
     * UninitializedPropertyAccessException when one is read before it is assigned, and toString
     * reads them all.
     */
    lateinit var desc: String
    var end: Long = 0
    var id: Int = 0
    lateinit var name: String
    var rawId: Int = 0
    var start: Long = 0
    lateinit var tvNo: String
    /**
     * The list is stored through the Room type converter named on the class.
     */
    lateinit var urls: List<ProgramUrl>
    /**
     * This is stamped when the object is constructed; no apply overload sets it.
     */
    var createTime: Long = System.currentTimeMillis()
    /**
     * The type stays TYPE_BRLIVEEPGPROGRAM until an apply overload overwrites it.
     */
    var type = TYPE_BRLIVEEPGPROGRAM


    override fun toString(): String {
        return "EpgProgram(id=$id, name='$name', start=$start, end=$end, desc='$desc', urls=$urls, tvNo='$tvNo', type=$type)"
    }
}
