/*
 * Computes durations for a heartbeat report from the playback event records stored between the
 * previous report time and the current one. Both public callbacks query records through
 * EventInfoModel for one record type. They keep only records whose pipe-separated businessData
 * starts with one of six ReporterUtils type ids, then add up a numeric field for each type.
 * getErrorTimeByType returns one raw sum through calcuTime, picking the record type from the
 * AppType and returning 0 when there was no earlier report. getDataTimeByType goes through
 * calcuTimes, which also reads each record's extend string to split seek records between two
 * totals and returns both totals in seconds.
 */
package com.callara.vlive.reporter

import android.text.TextUtils
import com.xyz.base.reporter.action.ReporterManager
import com.xyz.base.reporter.action.ReporterManager.AppType
import com.xyz.base.reporter.data.EventInfoModel
import com.xyz.base.reporter.db.AppDatabase
import com.xyz.base.reporter.model.EventInfoEntity
import com.xyz.base.utils.L
import com.xyz.module.tvbus.ReporterUtils
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import kotlin.math.roundToLong

/**
 * Declared as an object with no fields, so every call works only from the arguments it is given
 * and calls share no state.
 */
object HeardBeatErrorTimeCallBackIml: ReporterManager.HeardBeatErrorTimeCallBack {
    ///////////////    获取异常时长 | 交互跳转时长
    /**
     * [appDatabase]
     * [lastTime]    上一次心跳上报的时间
     * [endTime]       本次上报的时间
     * [appType]          four   VOD / LIVE / LOOP / PB
     */
    override fun getDataTimeByType(
        model: EventInfoModel,
        appDatabase: AppDatabase, lastTime: Long, endTime: Long, appType: AppType):
            Flowable<Pair<Int,Int>> {
        // The type passed down is appType.type itself, unlike getErrorTimeByType, which maps each
        // AppType to a ReporterUtils type. There is no lastTime == 0 shortcut here, so the first
        // report still queries the database. Both seconds values are narrowed with toInt.
        return this.calcuTimes(model,appDatabase, lastTime, endTime, appType.type).map { Pair(it.first.toInt(), it.second.toInt()) }
    }

    /**
     * The result is in the same units as the record durations and is not divided by 1000, unlike
     * getDataTimeByType.
     */
    override fun getErrorTimeByType(
        model: EventInfoModel,
        appDatabase: AppDatabase, lastTime: Long, endTime: Long, appType: AppType):
            Flowable<Long> {
        L.log("lastTime = " + lastTime)
        return if (lastTime == 0L) {
            // A lastTime of 0 is treated as no earlier heartbeat, so a single 0 is emitted without
            // touching the database.
            Single.just(0L).toFlowable()
        } else when (appType) {
            /////////////    时移回看
            AppType.LOOP ->
                calcuTime(model,appDatabase, lastTime, endTime, ReporterUtils.typeStatus)
            /////////////    直播
            AppType.LIVE -> {
                calcuTime(model,appDatabase, lastTime, endTime, ReporterUtils.typeBasic)
            }
            /////////////    PB
            AppType.PB -> {
                // Zipping with Flowable.just(0L) adds nothing to the sum and emits at most one
                // value, because just emits exactly one. The zip function's work is to cap the PB
                // total at the elapsed time since the previous heartbeat.
                Flowable.zip(calcuTime(model,appDatabase, lastTime, endTime, ReporterUtils.typeDetail),
                    Flowable.just(0L),
                    BiFunction<Long, Long, Long> { t1, t2 ->
                        var temp = t1 + t2
                        if (endTime - lastTime < temp) {
                            // Example: lastTime 1000, endTime 6000 and a sum of 8000 give 5000. If
                            // endTime came before lastTime, any larger sum would become 0 instead
                            // of a negative interval.
                            temp = if (endTime - lastTime >= 0L) endTime - lastTime else 0L
                        }
                        return@BiFunction temp
                    })
            }
            /////////////    点播
            AppType.VOD -> {
                // VOD uses the same typeBasic record type as LIVE, LOOP uses typeStatus and PB
                // uses typeDetail; any other AppType yields 0.
                calcuTime(model,appDatabase, lastTime, endTime, ReporterUtils.typeBasic)
            }
            else -> Flowable.just(0L)
        }
    }

    ////    异常时长以及交互时长
    private fun calcuTime(
        model: EventInfoModel,
        appDatabase: AppDatabase,
        lastTime: Long,
        endTime: Long,
        type: Int
    ): Flowable<Long> {
       // Records are fetched for the interval and the given type. The first map keeps only the
       // businessData strings whose first "|" field is one of the six summed type ids and drops
       // every other record before any number is parsed.
       return model.queryEventInfosByTime(appDatabase, lastTime, endTime, type)
            .map {
                L.log("list eventInfo = " + it)
                var businessDataList = ArrayList<String>()
                val listTemp: MutableList<EventInfoEntity> = mutableListOf()
                for (entity in it) {
                    var list = entity.businessData.split("|")
                    L.log("list  = " + list)
                    if (list.isNotEmpty()) {
                        var typeid = list[0]
                        L.log("typeid  = " + typeid)
                        // TextUtils.equals compares the raw first field with each type id's string
                        // form, so a field with extra spaces or leading zeros does not match and
                        // the record is dropped.
                        if (TextUtils.equals(typeid, ReporterUtils.typePlay.toString()) || TextUtils.equals(typeid, ReporterUtils.typeSeek.toString()) || TextUtils.equals(typeid, ReporterUtils.typeQuery.toString()) ||
                            TextUtils.equals(typeid, ReporterUtils.typeAbort.toString()) || TextUtils.equals(typeid, ReporterUtils.typeError.toString()) ||
                            TextUtils.equals(typeid, ReporterUtils.typeSkip.toString())
                        ) {
                            listTemp.add(entity)
                        }
                    }
                }

                for (i in listTemp) {
                    businessDataList.add(i.businessData)
                }
                return@map businessDataList
            }.map {
                L.log("list string = " + it)

                // Each type is summed in its own pass over the list. Play, seek, query and error
                // records take their amount from the fourth field, while abort and skip records
                // take it from the third. Example: a play record with 3000 as its fourth field and
                // a skip record with 400 as its third field give 3400.
                try {
                    //////    业务播放时长
                    val list_play: MutableList<String> = mutableListOf<String>()
                    for (i in it) {
                        val list = i.split("|")
                        val typeid = list[0]
                        if (TextUtils.equals(typeid, ReporterUtils.typePlay.toString())) {
                            list_play.add(i)
                        }
                    }

                    var totalPlay = 0L
                    for (i in list_play) {
                        val list = i.split("|")
                        val typeid = list[0]
                        val page_sid = list[1]
                        val event_id = list[2]
                        val play = list[3]
                        totalPlay = totalPlay + play.toLong()
                    }
                    //////    卡顿功能
                    val list_seek: MutableList<String> = mutableListOf<String>()
                    for (i in it) {
                        val list = i.split("|")
                        val typeid = list[0]
                        if (TextUtils.equals(typeid, ReporterUtils.typeSeek.toString())) {
                            list_seek.add(i)
                        }
                    }
                    var total_seek = 0L
                    for (i in list_seek) {
                        val list = i.split("|")
                        val typeid = list[0]
                        val page_sid = list[1]
                        val seek = list[3]
                        total_seek = total_seek + seek.toLong()
                    }
                    /////
                    val tempTotal = totalPlay + total_seek
                    //        ////    开启业务时长
                    val list_f: MutableList<String> = mutableListOf<String>()
                    for (i in it) {
                        val list = i.split("|")
                        val typeid = list[0]
                        if (TextUtils.equals(typeid, ReporterUtils.typeQuery.toString())) {
                            list_f.add(i)
                        }
                    }
                    var total_f = 0L
                    for (i in list_f) {
                        val list = i.split("|")
                        val typeid = list[0]
                        val page_sid = list[1]
                        val total = list[3]
                        total_f = total_f + total.toLong()
                    }
                    val temp_ff = tempTotal + total_f
                    //        ////    异常退出时长
                    val list_abn: MutableList<String> = mutableListOf<String>()
                    for (i in it) {
                        val list = i.split("|")
                        val typeid = list[0]
                        if (TextUtils.equals(typeid, ReporterUtils.typeAbort.toString())) {
                            list_abn.add(i)
                        }
                    }
                    var totalf = 0L
                    for (i in list_abn) {
                        val list = i.split("|")
                        val typeid = list[0]
                        val page_sid = list[1]
                        val f = list[2]
                        totalf = totalf + f.toLong()
                    }
                    val temp_fff = temp_ff + totalf
                    ///////////       异常时长
                    val list_error: MutableList<String> = mutableListOf<String>()
                    for (i in it) {
                        val list = i.split("|")
                        val typeid = list[0]
                        if (TextUtils.equals(typeid, ReporterUtils.typeError.toString())) {
                            list_error.add(i)
                        }
                    }
                    var total_error = 0L
                    for (i in list_error) {
                        val list = i.split("|")
                        val typeid = list[0]
                        var page_sid = list[1]
                        val event_id = list[2]
                        val total = list[3]
                        total_error = total_error + total.toLong()
                    }
                    val this_temp_ffff = temp_fff + total_error
                    ////////////////////////
                    //////////      跳转格式是：   typeid | page_sid | total
                    val list_skip: MutableList<String> = mutableListOf<String>()
                    for (i in it) {
                        val list = i.split("|")
                        val typeid = list[0]
                        if (TextUtils.equals(typeid, ReporterUtils.typeSkip.toString())) {
                            list_skip.add(i)
                        }
                    }
                    var total_skip = 0L
                    for (i in list_skip) {
                        val list = i.split("|")
                        val typeid = list[0]
                        val page_sid = list[1]
                        val skip = list[2]
                        total_skip = total_skip + skip.toLong()
                    }
                    val this_temp_fffff = this_temp_ffff + total_skip
                    // All six totals are plain sums in record units with no cap against the
                    // interval. The only cap is applied by the PB branch of getErrorTimeByType.
                    return@map this_temp_fffff
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any malformed record, such as one with too few fields or a non-numeric
                    // amount, makes the whole interval report 0 instead of skipping just that
                    // record.
                    return@map 0L
                }
            }
            .toFlowable()
    }

    /**
     * Returns (main total, second total) in seconds for getDataTimeByType. The main total adds
     * play, query, abort and error amounts plus seek amounts whose extend does not end with
     * "-104". The second total adds seek amounts whose extend does end with "-104" plus skip
     * amounts, so each seek record counts in exactly one of the two totals.
     */
    private fun calcuTimes(
        model: EventInfoModel,
        appDatabase: AppDatabase,
        lastTime: Long,
        endTime: Long,
        type: Int
    ): Flowable<Pair<Long, Long>> {
        return model.queryEventInfosByTime(appDatabase, lastTime, endTime, type)
            .map {
                L.log("list eventInfo = " + it)
                var businessDataPairs = ArrayList<Pair<String, String>>()
                val listTemp: MutableList<EventInfoEntity> = mutableListOf()
                for (entity in it) {
                    var list = entity.businessData.split("|")
                    L.log("list  = " + list)
                    if (list.isNotEmpty()) {
                        var typeid = list[0]
                        L.log("typeid  = " + typeid)
                        if (TextUtils.equals(typeid, ReporterUtils.typePlay.toString()) || TextUtils.equals(typeid, ReporterUtils.typeSeek.toString()) || TextUtils.equals(typeid, ReporterUtils.typeQuery.toString()) ||
                            TextUtils.equals(typeid, ReporterUtils.typeAbort.toString()) || TextUtils.equals(typeid, ReporterUtils.typeError.toString()) ||
                            TextUtils.equals(typeid, ReporterUtils.typeSkip.toString())
                        ) {
                            listTemp.add(entity)
                        }
                    }
                }

                for (i in listTemp) {
                    // extend is carried alongside businessData because the seek split below
                    // decides by its suffix, not by anything inside businessData.
                    businessDataPairs.add(Pair(i.businessData,i.extend) )
                }
                return@map businessDataPairs
            }.map {
                L.log("list string = " + it)

                // The try covers only the main total. A parse failure there makes the main total 0
                // but still lets the second total be computed.
                val this_temp_ffff = try {
                    //////    业务播放时长
                    val list_play: MutableList<Pair<String, String>> = mutableListOf<Pair<String, String>>()
                    for (i in it) {
                        val first =i.first
                        val last =i.second
                        val typeid = first.split("|")[0]
                        if (TextUtils.equals(typeid, ReporterUtils.typePlay.toString())) {
                            list_play.add(i)
                        }
                    }

                    var totalPlay = 0L
                    for (i in list_play) {
                        val list = i.first.split("|")
                        val typeid = list[0]
                        val page_sid = list[1]
                        val event_id = list[2]
                        val play = list[3]
                        totalPlay = totalPlay + play.toLong()
                    }
                    //////    卡顿功能
                    val list_seek: MutableList<Pair<String, String>> = mutableListOf<Pair<String, String>>()
                    for (i in it) {
                        val list = i.first.split("|")
                        val typeid = list[0]
                        if (TextUtils.equals(typeid, ReporterUtils.typeSeek.toString())) {
                            list_seek.add(i)
                        }
                    }
                    var total_seek = 0L
                    for(i in list_seek){
                        val list = i.first.split("|")
                        val last=i.second
                        val seek = list[3]
                        //json值末尾  -104, 不纳入   ///卡顿时长
                        if (last.endsWith("-104")) continue
                        total_seek = total_seek + seek.toLong()
                    }

                    /////
                    val tempTotal = totalPlay + total_seek
                    //        ////    开启业务时长
                    val list_f: MutableList<Pair<String, String>> = mutableListOf<Pair<String, String>>()
                    for (i in it) {
                        val list =i.first.split("|")
                        val typeid = list[0]
                        if (TextUtils.equals(typeid, ReporterUtils.typeQuery.toString())) {
                            list_f.add(i)
                        }
                    }
                    var total_f = 0L
                    for (i in list_f) {
                        val list = i.first.split("|")
                        val typeid = list[0]
                        val page_sid = list[1]
                        val total = list[3]
                        total_f = total_f + total.toLong()
                    }
                    val temp_ff = tempTotal + total_f
                    //        ////    异常退出时长
                    val list_abn: MutableList<Pair<String, String>> = mutableListOf<Pair<String, String>>()
                    for (i in it) {
                        val list = i.first.split("|")
                        val typeid = list[0]
                        if (TextUtils.equals(typeid, ReporterUtils.typeAbort.toString())) {
                            list_abn.add(i)
                        }
                    }
                    var totalf = 0L
                    for (i in list_abn) {
                        val list = i.first.split("|")
                        val typeid = list[0]
                        val page_sid = list[1]
                        val f = list[2]
                        totalf = totalf + f.toLong()
                    }
                    val temp_fff = temp_ff + totalf
                    ///////////       异常时长
                    val list_error: MutableList<Pair<String, String>> = mutableListOf<Pair<String, String>>()
                    for (i in it) {
                        val list = i.first.split("|")
                        val typeid = list[0]
                        if (TextUtils.equals(typeid, ReporterUtils.typeError.toString())) {
                            list_error.add(i)
                        }
                    }
                    var total_error = 0L
                    for (i in list_error) {
                        val list = i.first.split("|")
                        val typeid = list[0]
                        var page_sid = list[1]
                        val event_id = list[2]
                        val total = list[3]
                        total_error = total_error + total.toLong()
                    }
                    temp_fff + total_error
                } catch (e: Exception) {
                    e.printStackTrace()
                    0L
                }
                ////////////////////////
                //////////      跳转格式是：   typeid | page_sid | total
                var total_seek2 = 0L
                // This part runs outside the try, so a malformed seek or skip record here throws
                // an exception that reaches the Flowable as an error instead of becoming 0. Seek
                // records are filtered again here because list_seek exists only inside the try
                // block.
                val list_seek2: MutableList<Pair<String, String>> = mutableListOf<Pair<String, String>>()
                for (i in it) {
                    val list = i.first.split("|")
                    val typeid = list[0]
                    if (TextUtils.equals(typeid, ReporterUtils.typeSeek.toString())) {
                        list_seek2.add(i)
                    }
                }
                for(i in list_seek2){
                    val list = i.first.split("|")
                    val last=i.second
                    val seek = list[3]
                    //json值末尾  -104, 才纳入   ///卡顿时长
                    if (last.endsWith("-104")) total_seek2 = total_seek2 +seek.toLong()
                }
                //////========================================
                //////========================================
                val list_skip: MutableList<Pair<String, String>> = mutableListOf<Pair<String, String>>()
                for (i in it) {
                    val list = i.first.split("|")
                    val typeid = list[0]
                    if (TextUtils.equals(typeid, ReporterUtils.typeSkip.toString())) {
                        list_skip.add(i)
                    }
                }
                var total_skip = 0L
                for (i in list_skip) {
                    val list = i.first.split("|")
                    val typeid = list[0]
                    val page_sid = list[1]
                    val skip = list[2]
                    total_skip = total_skip + skip.toLong()
                }
                // Example: a seek record with amount 1200 whose extend ends with "-104", plus a
                // skip record of 3300, give 4500. This is reported as 5 seconds, since roundToLong
                // rounds a .5 tie up.
                val this_temp_fffff = total_seek2 + total_skip

                //////////////////////
                //////////////////////
                if ((endTime - lastTime) < this_temp_ffff) {
                    // Only the main total is capped at the time since the previous heartbeat; the
                    // second total is converted unchanged. Example: lastTime 10000, endTime 70000
                    // and a main total of 75000 give a main value of 60.
                    var heardBeat = (endTime - lastTime)/1000.0f
                    // The sum is divided by 1000 as a float and then rounded, like the heartbeat
                    // value: 2999 ms gives 3, and 999 ms gives 1.
                    return@map Pair(heardBeat.roundToLong(),(this_temp_fffff/1000.0f).roundToLong())
                }
                // When the main total fits within the interval it is only scaled to seconds: 45400
                // gives 45, and the second total is scaled the same way.
                return@map Pair((this_temp_ffff/1000.0f).roundToLong(),(this_temp_fffff/1000.0f).roundToLong())
            }
            .toFlowable()
    }

}
