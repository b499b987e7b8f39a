/*
 * Builds report events and sends them through ReporterManager.sendEvent, adding the MAC address,
 * device serial, package name, version name and default locale language to each event. The report
 * methods either map the caller's type through resolveType to a category code or use typeBasic
 * directly. They usually put an action code and a pipe in front of the business data before
 * calling sendReport. reportTimed calls sendEvent itself, and buildKey and buildSimpleKey only
 * assemble dash-joined strings.
 */
package com.xyz.module.tvbus

import android.content.Context
import com.xyz.base.reporter.action.ReporterManager
import com.xyz.base.reporter.utils.TimeUtils
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.PackageUtils
import java.util.Locale
import kotlin.math.abs

object ReporterUtils {

    ////////////////////////////////////// 内置方法 ///////////////////////////////////////////
    fun sendReport(
        context: Context,
        type: Int,
        time: Long = System.currentTimeMillis(),
        businessData: String,
        extend: String,
        sendNow: Boolean = false
    ) {
        // Events timed at or before the fixed cutoff are dropped silently, so a time of 0 or any
        // negative time never reaches ReporterManager.
        if (time > TimeUtils.parseToMillis("2019.08.01", "yyyy.MM.dd")) {
            // sendNow is inverted into isNonScene: the default false passes true, and only callers
            // passing sendNow true send false.
            ReporterManager.sendEvent(
                type,
                DeviceUtil.getMacAddress(),
                DeviceUtil.getDeviceSn(context),
                time,
                context.packageName,
                PackageUtils.getVersionName(context, context.packageName),
                Locale.getDefault().language,
                businessData,
                extend,
                isNonScene = !sendNow
            )
        }
    }

    /**
     * abs(Int.MIN_VALUE) overflows and stays negative, so that one value still yields a minus sign
     * in buildKey.
     */
    fun absValue(value: Int): Int {
        return abs(value)
    }

    // 以 "-" 拼接的 key
    fun buildKey(
        symbol1: Int,
        symbol2: Int,
        symbol3: Int,
        symbol4: Int,
        symbol5: Int,
        time: Long,
        useName: String,
        password: String
    ): String {
        // Numbers are made non-negative first; symbols -3, 4, 0, 1, 2 with time -10, name u and
        // password p give "0-3-4-0-1-2-10-u-p".
        return "0-" + absValue(symbol1) + "-" + absValue(symbol2) + "-" + absValue(symbol3) + "-" + absValue(symbol4) + "-" + absValue(symbol5) + "-" + abs(time) + "-" + useName + "-" + password
    }

    fun buildSimpleKey(
        type: Int,
        time: Long,
        useName: String,
        password: String
    ): String {
        // Unlike buildKey, type and time go in as given, so a negative value keeps its minus sign;
        // the four fixed 1s sit where buildKey puts symbol2 to symbol5.
        return "1-$type-1-1-1-1-$time-$useName-$password"
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    const val typeNone = 0
    /**
     * These action codes become the text before the first pipe in businessData, while typeBasic,
     * typeDetail and typeStatus below are sent as the event type.
     */
    const val typeError = 1
    const val typePlay = 2
    const val typeSeek = 4
    const val typeQuery = 5
    const val typeAbort = 6
    const val typeSkip = 7
    const val typeLive = 8
    const val typeSwitch = 9
    const val typeReport = 10
    const val typeExit = 11

    // 基本
    const val typeBasic = 2
    // 详细
    const val typeDetail = 4
    // 状态
    const val typeStatus = 3

    fun getTypeBasic(): Int {
        return typeBasic
    }

    fun getTypeDetail(): Int {
        return typeDetail
    }

    fun getTypeStatus(): Int {
        return typeStatus
    }

    /**
     * For example, type 1 gives typeStatus (3), and types 2 and 3 give typeDetail (4). Type 0 and
     * any other value, such as -1 or 7, give typeBasic (2).
     */
    fun resolveType(type: Int): Int {
        return when (type) {
            0 -> typeBasic
            1 -> typeStatus
            2, 3 -> typeDetail
            else -> typeBasic
        }
    }

    fun getTypePlay(): Int {
        return typePlay
    }

    // Action code that leads a play record passed to reportTyped
    fun getReportPrefix(): String {
        return typePlay.toString()
    }

    fun reportPlay(context: Context, type: Int, time: Long, info: String) {
        // With type 3 and info "abc", this sends event type 4 with businessData "2|abc" and an
        // empty extend.
        sendReport(context, resolveType(type), time, getTypePlay().toString()+"|"+info, "")
    }

    // 查询
    fun getTypeQuery(): Int {
        return typeQuery
    }

    fun reportQuery(context: Context, type: Int, time: Long, info: String, extend: String) {
        sendReport(context, resolveType(type), time, getTypeQuery().toString()+"|"+info, extend)
    }

    fun getTypeNone(): Int {
        return typeNone
    }

    fun getTypeAbort(): Int {
        return typeAbort
    }

    fun reportAbort(context: Context, type: Int, time: Long, info: String) {
        sendReport(context, resolveType(type), time, getTypeAbort().toString()+"|"+info, "")
    }

    // 跳过
    fun getTypeSkip(): Int {
        return typeSkip
    }

    fun reportSkip(context: Context, type: Int, time: Long, info: String, extend: String) {
        sendReport(context, resolveType(type), time, getTypeSkip().toString()+"|"+info, extend)
    }

    // 错误播报
    fun getTypeError(): Int {
        return typeError
    }

    fun reportError(context: Context, type: Int, time: Long, info: String, extend: String) {
        sendReport(context, resolveType(type), time, getTypeError().toString()+"|"+info, extend)
    }

    // 切换上报
    fun reportSwitch(context: Context, time: Long, businessData: String, extend: String) {
        // Ignores resolveType and always sends under typeBasic.
        sendReport(context, typeBasic, time, typeSwitch.toString()+"|"+businessData, extend)
    }

    // 汇报中心
    fun reportToCenter(context: Context, info: String, extend: String) {
        // Omits time, so the event is stamped with the current time.
        sendReport(context, typeBasic, businessData = typeReport.toString()+"|"+info, extend = extend, sendNow = true)
    }

    fun reportSummary(context: Context, symbol1: Int, symbol2: Int, symbol3: Int, symbol4: Int, symbol5: Int, time: Long, exlist: List<String>) {
        // Symbols 1 to 5 with time 99 give businessData "10|1|2|3|4|5|99", and a list [a, b] gives
        // extend "a|b"; an empty list gives an empty extend.
        reportToCenter(context, "$symbol1|$symbol2|$symbol3|$symbol4|$symbol5|$time", exlist.joinToString("|"))
    }

    fun reportWithExList(context: Context, type: Int, time: Long, exlist: List<String>) {
        reportToCenter(context, "$type|1|1|1|1|$time", exlist.joinToString("|"))
    }

    fun reportTyped(context: Context, type: Int, time: Long, businessData: String, extend: String) {
        // businessData is passed unchanged, with no action code added here.
        sendReport(context, resolveType(type), time, businessData, extend)
    }

    // 直播上报
    fun reportTimed(context: Context, businessData: String, extend: String) {
        // The time is always the current one and the event type is always typeLive, with no
        // isNonScene argument.
        val time = System.currentTimeMillis()
        if (time > TimeUtils.parseToMillis("2019.08.01", "yyyy.MM.dd")) {
            ReporterManager.sendEvent(
                typeLive,
                DeviceUtil.getMacAddress(),
                DeviceUtil.getDeviceSn(context),
                time,
                context.packageName,
                PackageUtils.getVersionName(context, context.packageName),
                Locale.getDefault().language,
                businessData,
                extend
            )
        }
    }

    fun reportChannelOpen(context: Context, channelNo: String, time: Long) {
        // channelNo and time only go into the text, for example "11|0|5|99", while the event is
        // stamped with the current time through reportBasic.
        reportBasic(context, "0|$channelNo|$time", "")
    }

    fun reportChannelClose(context: Context, channelNo: String, time: Long) {
        reportBasic(context, "1|$channelNo|$time", "")
    }

    fun reportBasic(context: Context, info: String, extend: String) {
        sendReport(context, typeBasic, businessData = typeExit.toString()+"|"+info, extend = extend, sendNow = true)
    }

    fun reportSeek(context: Context, type: Int, time: Long, info: String, extend: String) {
        // Among the reports that use resolveType, only this one passes sendNow true.
        sendReport(
            context,
            resolveType(type),
            time,
            typeSeek.toString()+"|"+info,
            extend,
            true
        )
    }

    fun getTypeSeek(): Int {
        return typeSeek
    }
}
