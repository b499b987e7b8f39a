package com.callara.vlive.bean.entity.realm

import android.annotation.SuppressLint
import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * Realm model for one playback log record. Realm subclasses model classes, so the class must stay
 * open. The lint suppression has no effect at runtime.
 */
@SuppressLint("SimpleDateFormat")
open class PlayLog : RealmObject() {

    /**
     * Realm keeps id unique. Saving another object with an existing id through an update-style
     * insert replaces that record instead of adding a second one.
     */
    @PrimaryKey
    private var id: String? = null                                   //唯一号
    /**
     * Not nullable, so an unset type reads back as 0 rather than null.
     */
    private var type = 0                                             //日志类型
    private var channel: String? = null                              //频道名称
    private var channelNo: String? = null                             //频道号
    private var url: String? = null                                  //播放地址
    private var host: String? = null                                 //当前地址
    /**
     * Start and end times are each stored twice, as a number and as text. The setters do not tie
     * the two together, so callers must set both to keep them consistent.
     */
    private var whenStart: Long? = null                              //播放开始时间
    private var whenStartString: String? = null                      //播放开始时间字符串
    private var whenEnd: Long? = null                                //播放结束时间
    private var whenEndString: String? = null                        //播放结束时间字符串
    private var player: String? = null                               //播放器类型
    private var renderer: String? = null                             //播放渲染
    private var ratioMode: String? = null                            //缩放模式大小
    private var scaleMode: String? = null                            //屏幕缩放模式
    private var state: String? = null                                //状态
    private var userId: String? = null                               //用户ID
    private var locale: String? = null                               //地域
    private var ip: String? = null                                   //外网IP
    private var region: String? = null                               //省名称
    private var city: String? = null                                 //城市名称
    private var country: String? = null                              //国家
    private var token: String? = null
    private var mac: String? = null                                  //MAC
    private var network: String? = null                              //网络类型
    private var device: String? = null                               //硬件Buid型号
    private var romVer: String? = null                               //系统版本
    private var sn: String? = null                                   //盒子号
    private var expired: Long? = null                                //到期时间
    private var appVer: String? = null                               //app的版本
    private var appPackage: String? = null                           //app的包名
    /**
     * lastEdit and lastEditString form the same kind of number and text pair as the start and end
     * times.
     */
    private var lastEditString: String? = null                       //最后修改时间-服务器
    private var lastEdit :Long? = null                                  //最后修改时间-服务器
    /**
     * Starts as an empty list but may later be set to null, so readers must handle both the null
     * and the empty case.
     */
    private var feedback: RealmList<String>? = RealmList()                           //反馈
    /**
     * Never null. It holds the Track events of this playback in list order. Once the object is
     * managed by Realm, the list is live and can only be changed inside a write transaction.
     */
    private var tracks: RealmList<Track> = RealmList()


     fun getAppPackage(): String? = appPackage
     fun getAppVer(): String? = appVer
     fun getChannel(): String? = channel
     fun getChannelNo(): String? = channelNo
     fun getCity(): String? = city
     fun getCountry(): String? = country
     fun getDevice(): String? = device
     fun getExpired(): Long? = expired
     fun getFeedback(): RealmList<String>? = feedback
     fun getHost(): String? = host
     fun getId(): String? = id
     fun getIp(): String? = ip
     fun getLastEdit(): Long? = lastEdit
     fun getLastEditString(): String? = lastEditString
     fun getLocale(): String? = locale
     fun getMac(): String? = mac
     fun getNetwork(): String? = network
     fun getPlayer(): String? = player
     fun getRatioMode(): String? = ratioMode
     fun getRegion(): String? = region
     fun getRenderer(): String? = renderer
     fun getRomVer(): String? = romVer
     fun getScaleMode(): String? = scaleMode
     fun getSn(): String? = sn
     fun getState(): String? = state
     fun getToken(): String? = token
     fun getTracks(): RealmList<Track> = tracks
     fun getType(): Int = type
     fun getUrl(): String? = url
     fun getUserId(): String? = userId
     fun getWhenEnd(): Long? = whenEnd
     fun getWhenEndString(): String? = whenEndString
     fun getWhenStart(): Long? = whenStart
     fun getWhenStartString(): String? = whenStartString
     fun setAppPackage(appPackage: String?) { this.appPackage = appPackage }
     fun setAppVer(appVer: String?) { this.appVer = appVer }
     fun setChannel(channel: String?) { this.channel = channel }
     fun setChannelNo(channelNo: String?) { this.channelNo = channelNo }
     fun setCity(city: String?) { this.city = city }
     fun setCountry(country: String?) { this.country = country }
     fun setDevice(device: String?) { this.device = device }
     fun setExpired(expired: Long?) { this.expired = expired }

     /**
      * Passing null drops the list entirely, which readers see differently from an empty list.
      */
     fun setFeedback(feedback: RealmList<String>?) { this.feedback = feedback }
     fun setHost(host: String?) { this.host = host }
     fun setId(id: String?) { this.id = id }
     fun setIp(ip: String?) { this.ip = ip }
     fun setLastEdit(lastEdit: Long?) { this.lastEdit = lastEdit }
     fun setLastEditString(lastEditString: String?) { this.lastEditString = lastEditString }
     fun setLocale(locale: String?) { this.locale = locale }
     fun setMac(mac: String?) { this.mac = mac }
     fun setNetwork(network: String?) { this.network = network }
     fun setPlayer(player: String?) { this.player = player }
     fun setRatioMode(ratioMode: String?) { this.ratioMode = ratioMode }
     fun setRegion(region: String?) { this.region = region }
     fun setRenderer(renderer: String?) { this.renderer = renderer }
     fun setRomVer(romVer: String?) { this.romVer = romVer }
     fun setScaleMode(scaleMode: String?) { this.scaleMode = scaleMode }
     fun setSn(sn: String?) { this.sn = sn }
     fun setState(state: String?) { this.state = state }
     fun setToken(token: String?) { this.token = token }
     fun setTracks(tracks: RealmList<Track>) { this.tracks = tracks }
     fun setType(type: Int) { this.type = type }
     fun setUrl(url: String?) { this.url = url }
     fun setUserId(userId: String?) { this.userId = userId }
     fun setWhenEnd(whenEnd: Long?) { this.whenEnd = whenEnd }
     fun setWhenEndString(whenEndString: String?) { this.whenEndString = whenEndString }
     fun setWhenStart(whenStart: Long?) { this.whenStart = whenStart }
     fun setWhenStartString(whenStartString: String?) { this.whenStartString = whenStartString }

    /**
     * Prints every field, including token, mac and ip, and each Track in full. A log with many
     * events gives a long string, and anything that logs it writes those values out. The player
     * field is printed under the label mViewPlayer.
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
