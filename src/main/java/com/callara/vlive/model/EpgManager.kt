/*
 * Loads a channel's program guide in three tiers: an in-memory copy of one channel's guide, then
 * database rows from the last 12 hours, then a network fetch chosen by the channel's epgSource.
 * getPrograms turns the resulting XyzEpg into XyzProgram objects linked through next/last, working
 * on a three-thread pool and delivering on the Android main thread. Each guide emitted by getEpg
 * replaces memEpg, so the memory tier holds only the most recently loaded channel. Network results
 * are saved to the database, and that channel's rows older than 12 hours are then deleted.
 */
package com.callara.vlive.model

import android.content.Context
import com.callara.vlive.TvLiveModule
import com.callara.vlive.api.EpgService
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzProgram
import com.callara.vlive.bean.epg.EpgProgram
import com.callara.vlive.bean.epg.XyzEpg
import com.callara.vlive.bean.epg.xml.BrLiveEpg
import com.callara.vlive.bean.epg.xml.BrLiveEpgHandler
import com.callara.vlive.data.VliveDatabase
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.app.yesapi.YesApi
import com.xyz.base.app.yesapi.httpsdns.CompositeDns
import com.xyz.base.service.ServiceProvider
import com.xyz.base.utils.L
import com.xyz.module.auth.AuthModule
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.xml.parsers.SAXParserFactory

object EpgManager {

    /**
     * Despite its name, this is a fixed pool of three threads, built on first use.
     */
    private val single : Scheduler by lazy {
        Schedulers.from(Executors.newFixedThreadPool(3))
    }

    /**
     * Registers EpgService with YesApi: an OkHttp builder with CompositeDns and 10-second
     * timeouts, and a Retrofit builder with SimpleXmlConverterFactory put at index 0 so it is
     * tried before the other converters.
     */
    init {
        YesApi.run {
            val builder = createOkHttpClientBuilder().dns(CompositeDns)
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
            register(EpgService::class.java, createRetrofitBuilder().apply {
                converterFactories().add(0,  SimpleXmlConverterFactory.create())
            }, builder)
        }
    }

    /**
     * Every read calls buildService, so each access creates a new EpgService.
     */
    private val service : EpgService
        get() {
            return buildService()
        }

    private fun buildService() : EpgService {
        return YesApi.forUrl("https://www.baidu.com")
                .create(EpgService::class.java)

    }

    /**
     * 内存中的节目单
     */
    private var memEpg = XyzEpg.EMPTY

    private val saxParserFactory : SAXParserFactory by lazy {
        SAXParserFactory.newInstance()
    }


    /**
     * Maps each EpgProgram to an XyzProgram in list order and links it to the one before it. The
     * result comes from getList() on the last linked program. An empty programList yields an empty
     * list.
     */
    fun getPrograms(xyzChannel: XyzChannel,context: Context?): Flowable<List<XyzProgram>> {
        return getEpg(xyzChannel,context).map {
            val epgProgram1 = it.programList.firstOrNull()
            L.log("epgProgram1 $epgProgram1")
            if (epgProgram1 != null) {
                var current: XyzProgram? = null
                it.programList.forEach { epgProgram ->
                    val xyzProgram = XyzProgram.apply(epgProgram, xyzChannel)
                    // For programs A, B and C this sets A.next=B, B.last=A, B.next=C and C.last=B.
                    // A.last stays null.
                    current?.next = xyzProgram
                    xyzProgram.last = current
                    xyzProgram.owner = xyzChannel
                    xyzProgram.channelNo = xyzChannel.channelNo
                    xyzProgram.tvNo = xyzChannel.tvNo
                    current = xyzProgram
                }
                current?.getList() ?: emptyList()
            } else {
                emptyList()
            }
        }.compose(RxHelper.schedulers(single, AndroidSchedulers.mainThread()))
    }

    /**
     * Each tier is used only when the tier before it produced an empty programList: memory first,
     * then the database, then the network.
     */
    private fun getEpg(channel: XyzChannel,context: Context?): Flowable<XyzEpg> {
        return getMemEpgCacheRx(channel, context)
                .flatMap{
                    if (it.programList.isEmpty())
                         getLocalEpgCacheRx(channel, context)
                                 .flatMap {
                                     L.log("getLocalEpgCacheRx")
                                     if (it.programList.isEmpty()) {
                                         getEpgByNetwork(channel, context)
                                     } else
                                         Flowable.just(it)
                                 }
                    else
                        Flowable.just(it)
                }
                .doOnNext {
                    L.log("doOnNext $it")
                    // Any emitted guide becomes memEpg, including an empty one.
                    memEpg = it
                    L.log("doOnNext  this.menXyzEpg ${memEpg.rawId}")
                }
    }



    /**
     * A channel without EPG gets an empty XyzEpg, which skips the database write because doOnNext
     * is attached only in the else branch. An unknown epgSource completes with no item, so
     * getPrograms emits nothing for it.
     */
    private fun getEpgByNetwork(channel: XyzChannel, context: Context?): Flowable<XyzEpg> {
        L.log("getEpgByNetwork")
        return if (!channel.hasEPG) {
            Flowable.just(XyzEpg())
        } else {
            L.log("has epg")
            when (channel.epgSource) {
                1 ->
                    ServiceProvider.getEpgService()
                            .getEpg(AuthModule.loginResult?.cmsToken?:"", 0, TvLiveModule.getProjectId(), channel.tvNo)
                            .map {
                                L.log("XyzChannel.ES_SVC  ")
                                XyzEpg.apply(it.result, channel.recordUrl,channel.rawId)
                            }
                2 -> ServiceProvider.getVLiveService().getAllPrograms(channel.id).map {
                    L.log("XyzChannel.ES_VLIVE  ")
                    XyzEpg.apply(it.list?.filterNotNull(), channel.rawId)
                }
                3 ->
                    Flowable.just(channel)
                            .flatMap {
                                L.log("XyzChannel.ES_BRA1  ")
                                service.getPage(channel.epgUrl!!)
                                        .flatMap { responseBody ->
                                            Flowable.create<BrLiveEpg>({ emitter ->
                                                val handler = BrLiveEpgHandler()
                                                // use closes the response body after parsing, even
                                                // if the parser throws.
                                                responseBody.use { body ->
                                                    saxParserFactory.newSAXParser().parse(body.byteStream(), handler)
                                                }
                                                val brLiveEpg = handler.brLiveEpg
                                                emitter.onNext(brLiveEpg!!)
                                                emitter.onComplete()
                                            }, BackpressureStrategy.BUFFER)
                                        }
                                        .map {
                                            XyzEpg.apply(it, channel.recordUrl, channel.rawId)
                                        }
                            }

                else ->
                        Flowable.empty<XyzEpg>()
            }.doOnNext {
                L.log("xyzEpg programList is ${it.programList}")
                // If getDatabase or epgDao returns null, nothing is saved and the guide still
                // flows on.
                VliveDatabase.getDatabase(context)?.run {
                    epgDao()?.run {
                        insertPrograms(it.programList)
                        // 1000*60*60*12 = 43,200,000 ms (12 hours). This fits in an Int and is
                        // widened to Long when subtracted from currentTimeMillis.
                        deleteExpiredPrograms(channel.rawId, System.currentTimeMillis() - 1000 * 60 * 60 * 12)
                    }
                }
            }
        }

    }


    /**
     * 数据库
     */
    private fun getLocalEpgCacheRx(channel: XyzChannel, context: Context?): Flowable<XyzEpg> {
        val epgDao = VliveDatabase.getDatabase(context)?.epgDao()!!
        return epgDao
                .loadEpgPrograms(channel.rawId,
                        System.currentTimeMillis() - 1000 * 60 * 60 * 12)
                .map {
                    XyzEpg().apply {
                        L.log("list is $it")
                        this.programList.addAll(it)
                        // Programs are sorted by start only when there is more than one.
                        if (programList.size > 1)
                            programList.sortBy(EpgProgram::start)
                        // Maps the channel's epgSource to the epgType of this guide: 0→-1, 1→0,
                        // 2→1, 3→0, and anything else →-1.
                        epgType = when (channel.epgSource) {
                            0 -> -1
                            1 -> 0
                            2 -> 1
                            3 -> 0
                            else -> -1
                        }
                        rawId = channel.rawId
                    }
                }
                .toFlowable()
    }

    /**
     * 内存
     */
    private fun getMemEpgCacheRx(channel: XyzChannel, context: Context?): Flowable<XyzEpg> {
        return Flowable.create<XyzEpg>({
            L.log("menXyzEpg.rawId is${memEpg.rawId}")
            L.log("xyzChannel rawId is${channel.rawId}")
            // Emits memEpg only when its rawId is not -1 and matches the channel. Otherwise it
            // emits XyzEpg.EMPTY, which sends getEpg on to the database. In both cases exactly one
            // item is emitted before completion.
            if (memEpg.rawId != -1 && memEpg.rawId == channel.rawId)
                it.onNext(memEpg)
            else
                it.onNext(XyzEpg.EMPTY)
            it.onComplete()
        }, BackpressureStrategy.DROP)
    }

    /**
     * Resolves an "epg" subdirectory under the app cache directory into a local value.
     */
    fun ensureCacheDir(context: Context) {
        val cacheDir = File(context.cacheDir, "epg")
    }

}
