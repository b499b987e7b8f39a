/*
 * Declares the event callbacks a collector must handle and defines the per-channel play log they
 * record. ChannelPlayLog takes a snapshot of channel, location, user and device data when it is
 * built. It then counts buffering and feedback, and its mark methods record timestamps in whole
 * seconds, from which load cost and play duration are derived. The companion helpers turn a
 * channel into text labels and need a non-null channel with a category.
 */
package com.callara.vlive.utils.collector

import android.content.Context
import com.callara.vlive.TvLiveModule
import com.callara.vlive.bean.XyzChannel
import com.xyz.base.app.svc.SvcHelper
import com.xyz.base.utils.DeviceUtil
import com.xyz.module.auth.AuthModule
import com.xyz.module.auth.entity.LoginResult
import java.util.Properties

interface ICollector {
    fun onAppStart(context: Context)
    fun onPlayStart(context: Context, channel: XyzChannel?)

    fun onPlayPrepared(context: Context, channel: XyzChannel?)
    fun onPlayEnd(context: Context, channel: XyzChannel?)

    //播放器错误
    fun onPlayError(context: Context, channel: XyzChannel?)

    fun onChannelSwitch(context: Context, channel: XyzChannel?)

    //暂停
    fun onPlayPause(context: Context, channel: XyzChannel?)

    //评分
    fun onFeedback(context: Context, channel: XyzChannel?, feedback: Int)
    fun init(context: Context)


    /**
     * Building a log with a null channel, or with a channel that has no category, throws
     * NullPointerException, because describeChannel runs first and dereferences both with !!.
     */
    class ChannelPlayLog(channel: XyzChannel?) : Properties() {

        var channel: String
        var channelNo: String
        var channelCategory: String
        var channelType: String
        var city: String
        var country: String
        var ip: String
        var userid: Int?
        var device: String
        var mac: String

        /**
         * 出现卡顿次数
         */
        var bufferingCount = 0

        /**
         * 开始播放时间戳
         */
        private var playbackStart: Long = 0

        /**
         * 准备完成时间戳
         */
        private var prepareCompleted: Long = 0

        /**
         * 加载的耗时=准备完成-播放开始
         */
        var loadCost: Long = 0
            get() = prepareCompleted - playbackStart

        /**
         * 结束播放时间戳
         */
        private var playbackEnd: Long = 0

        /**
         * 播放时长
         */
        var playbackDuration: Long = 0
            get() = playbackEnd - playbackStart
        var feedbackCount = 0
        var player: String? = null


        init {
            this.channel = describeChannel(channel)
            // The channel is non-null here, since describeChannel on the previous line would have
            // thrown otherwise.
            channelNo = channel?.channelNo.toString()
            channelCategory = getCategoryName(channel)
            channelType = getChannelTypeLabel(channel)
            // Each location field falls back to unknown when no IP lookup result is available, and
            // the lookup result is fetched again for each field.
            city = TvLiveModule.getIpApiBean()?.city ?: "unknown"
            country = TvLiveModule.getIpApiBean()?.country ?: "unknown"
            ip = TvLiveModule.getIpApiBean()?.query ?: "unknown"
            val loginResult: LoginResult? = AuthModule.loginResult
            // userid is -1 when nobody is logged in.
            userid = if (loginResult == null) -1 else loginResult.userId
            device = SvcHelper.getDeviceInfo()
            mac = DeviceUtil.getMacAddress()
            player = ""
        }

        fun increaseBufferingCount() {
            bufferingCount++
        }

        fun increaseFeedbackCount() {
            feedbackCount++
        }

        // All three mark methods store epoch seconds and drop the milliseconds, so a cost under
        // one second reads as 0.
        fun markStartPlay() {
            this.playbackStart = System.currentTimeMillis() / 1000
        }

        // Example: markStartPlay at 1000 s and markPrepareCompleted at 1003 s give a loadCost of
        // 3. Until both are marked, the unset timestamp is 0, so the difference is not a real
        // cost.
        fun markPrepareCompleted() {
            this.prepareCompleted = System.currentTimeMillis() / 1000
        }

        // playbackDuration is playbackEnd minus playbackStart, so it has meaning only after both
        // markStartPlay and markEndPlay have run.
        fun markEndPlay() {
            this.playbackEnd = System.currentTimeMillis() / 1000
        }

        override fun toString(): String {
            return ("ChannelPlayLog(owner='" + channel + '\'' +
                    ", channelCategory='" + channelCategory + '\'' +
                    ", channelType='" + channelType + '\'' +
                    ", city='" + city + '\'' +
                    ", country='" + country + '\'' +
                    ", ip='" + ip + '\'' +
                    ", userid=" + userid +
                    ", device='" + device + '\'' +
                    ", mac='" + mac + '\'' +
                    ", bufferingCount=" + bufferingCount +
                    ", playbackStart=" + playbackStart +
                    ", prepareCompleted=" + prepareCompleted +
                    ", playbackEnd=" + playbackEnd +
                    ", feedbackCount=" + feedbackCount +
                    ", mViewPlayer=" + player +
                    ')')
        }


    }

    companion object {
        fun getCategoryName(channel: XyzChannel?): String {
            // Throws NullPointerException if the channel or its category is null.
            return channel!!.channelCategory!!.name
        }

        fun describeChannel(channel: XyzChannel?): String {
            return getCategoryName(channel) + "-" + channel!!.name
        }

        fun getChannelTypeLabel(channel: XyzChannel?): String {
            // Types 1 and 2 map to the same label, and any other type gives NONE.
            return when (channel!!.type) {
                0 -> "直播频道"
                1 -> "轮播频道"
                2 -> "轮播频道"
                else -> "NONE"
            }
        }

    }
}
