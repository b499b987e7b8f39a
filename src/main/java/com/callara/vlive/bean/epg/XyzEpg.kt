/*
 * Collects the EpgProgram rows converted from one source into a list tagged with an EPG type and
 * the source id. Each apply overload starts from a new instance, converts every input item through
 * the matching EpgProgram.apply overload, and appends it after a firstOrNull check against the
 * list built so far. rawId is set last. A null input yields an empty program list.
 */
package com.callara.vlive.bean.epg

import androidx.annotation.IntDef
import com.callara.vlive.bean.epg.xml.BrLiveEpg
import com.callara.vlive.bean.epg.xml.BrLiveEpgProgram
import com.xyz.base.service.live.bean.SvcEpgBean
import com.xyz.base.service.live.bean.vlive.ProgramBean
import java.io.Serializable

class XyzEpg: Serializable {
    companion object {
        /**
         * EMPTY is one shared instance whose programList is mutable, so anything added to it is
         * seen by every user.
         */
        val EMPTY = XyzEpg().apply {
            epgType = EPG_TYPE_UNKNOWN
        }

        const val EPG_TYPE_UNKNOWN = -1
        const val EPG_TYPE_EZLIVE = 0
        const val EPG_TYPE_VLIVE = 1

        fun apply(epg: BrLiveEpg?, url: String?, fromId: Int): XyzEpg {
            var xyzEpg = XyzEpg()
            xyzEpg.epgType = EPG_TYPE_EZLIVE
            // Programmes that fail to convert come back as null and are skipped by the safe call.
            epg?.programmes?.forEach { program: BrLiveEpgProgram ->
                EpgProgram.apply(program, url ?: "", fromId)?.also { ep ->
                    if (xyzEpg.programList.firstOrNull { ep == it } == null) {
                        xyzEpg.programList.add(ep)
                    }
                }
            }
            xyzEpg.rawId = fromId
            return xyzEpg
        }

        fun apply(list: List<SvcEpgBean>?, url: String?, fromId: Int): XyzEpg {
            var vlxyzEpg = XyzEpg()
            // SvcEpgBean lists are tagged EZLIVE, the same as BrLive lists; only ProgramBean lists
            // get VLIVE.
            vlxyzEpg.epgType = EPG_TYPE_EZLIVE
            list?.forEach {
                // A null url is passed on as an empty string, so every program still gets one
                // live-playback url entry.
                EpgProgram.apply(it, url ?: "", fromId).also { ep ->
                    vlxyzEpg.programList.firstOrNull { ep == it } ?: vlxyzEpg.programList.add(ep)
                }
            }
            vlxyzEpg.rawId = fromId
            return vlxyzEpg
        }

        fun apply(list: List<ProgramBean>?, fromId: Int): XyzEpg {
            var xyzEpg = XyzEpg()
            xyzEpg.epgType = EPG_TYPE_VLIVE
            list?.forEach { program ->
                EpgProgram.apply(program, fromId).also { ep ->
                    if (xyzEpg.programList.firstOrNull { ep == it } == null) {
                        xyzEpg.programList.add(ep)
                    }
                }
            }
            xyzEpg.rawId = fromId
            return xyzEpg
        }

        @IntDef(EPG_TYPE_UNKNOWN, EPG_TYPE_EZLIVE, EPG_TYPE_VLIVE)
        @Retention(AnnotationRetention.SOURCE)
        annotation class EpgType
    }

    val programList: MutableList<EpgProgram> = ArrayList()
    @EpgType
    var epgType: Int = EPG_TYPE_UNKNOWN
    var rawId: Int = -1
    override fun toString(): String {
        return "XyzEpg(programList=$programList, epgType=$epgType, rawId=$rawId)"
    }


}
