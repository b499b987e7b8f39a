/*
 * Defines a Realm-stored record of one playback session: the channel and stream address, start and
 * end times, player and display settings, user, device, network and location details, free-text
 * feedback, and an ordered list of Track events. Realm subclasses the open class, stores each
 * instance keyed by id, and links the Track objects in tracks into the same database. Start, end
 * and last-edit times are kept twice, as Long values and as strings. The class does nothing to
 * keep each pair consistent, so whoever fills one must fill the other.
 */
package com.callara.vlive.bean.entity.realm

import android.annotation.SuppressLint
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

@SuppressLint("SimpleDateFormat")
open class PlayLog : RealmObject() {

    /**
     * Realm treats id as the primary key, so two stored PlayLog objects cannot share the same
     * value. It is nullable with no generated default, so the caller must assign a distinct id
     * before saving.
     */
    @PrimaryKey
    var id: String? = null                                   //唯一号
    /**
     * Unlike most fields, this is a non-null Int defaulting to 0, so an unset type cannot be told
     * apart from a deliberate 0.
     */
    var type = 0                                             //日志类型
    var channel: String? = null                              //频道名称
    var channelNo: String? = null                             //频道号
    var url: String? = null                                  //播放地址
    var host: String? = null                                 //当前地址
    /**
     * Null means the start time was never recorded; whenStartString is set independently and may
     * still hold text.
     */
    var whenStart: Long? = null                              //播放开始时间
    var whenStartString: String? = null                      //播放开始时间字符串
    var whenEnd: Long? = null                                //播放结束时间
    var whenEndString: String? = null                        //播放结束时间字符串
    var player: String? = null                               //播放器类型
    var renderer: String? = null                             //播放渲染
    var ratioMode: String? = null                            //缩放模式大小
    var scaleMode: String? = null                            //屏幕缩放模式
    var state: String? = null                                //状态
    var userId: String? = null                               //用户ID
    var locale: String? = null                               //地域
    var ip: String? = null                                   //外网IP
    var region: String? = null                               //省名称
    var city: String? = null                                 //城市名称
    var country: String? = null                              //国家
    var token: String? = null
    var mac: String? = null                                  //MAC
    var network: String? = null                              //网络类型
    var device: String? = null                               //硬件Buid型号
    var romVer: String? = null                               //系统版本
    var sn: String? = null                                   //盒子号
    /**
     * Nullable Long, so null is how an absent expiry is kept, separate from any numeric value.
     */
    var expired: Long? = null                                //到期时间
    var appVer: String? = null                               //app的版本
    var appPackage: String? = null                           //app的包名
    var lastEditString: String? = null                       //最后修改时间-服务器
    var lastEdit :Long? = null                                  //最后修改时间-服务器
    /**
     * Starts as an empty list, but the type allows null to be assigned later, so readers must
     * handle both null and empty.
     */
    var feedback: RealmList<String>? = RealmList()                           //反馈
    /**
     * Non-null Realm list of linked Track objects; entries keep the order in which they are added.
     */
    var tracks: RealmList<Track> = RealmList()

    /**
     * Builds the text by string concatenation, so null fields print as "null". The player value
     * appears under the label mViewPlayer, and the field order differs from the declaration order,
     * with host last.
     */
    override fun toString(): String {
        return "PlayLog(" +
                "id=" + id +
                ",type=" + type +
                ", channel=" + channel +
                ",channelNo="+ channelNo +
                ", url=" + url +
                ", whenStartString=" + whenStartString +
                ", whenEndString=" + whenEndString +
                ", mViewPlayer=" + player+
                ", renderer=" + renderer +
                ", userId=" + userId +
                ", token=" + token +
                ", expired=" + expired +
                ", appVer=" + appVer +
                ", appPackage=" + appPackage +
                ", network=" + network +
                ", mac=" + mac +
                ", sn=" + sn +
                ", device=" + device +
                ", romVer=" + romVer +
                ", locale=" + locale +
                ", ip=" + ip +
                ", city=" + city +
                ", region=" + region +
                ", country=" + country +
                ", scaleMode=" + scaleMode +
                ", ratioMode=" + ratioMode +
                ", feedback=" + feedback +
                ", lastEditString=" + lastEditString +
                ", whenStart=" + whenStart +
                ", whenEnd=" + whenEnd +
                ", lastEdit=" + lastEdit +
                ", state=" + state +
                ", tracks=" + tracks+
                ", host = " + host+
                ")"
    }
}
