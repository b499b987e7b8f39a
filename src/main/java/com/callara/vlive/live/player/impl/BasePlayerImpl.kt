/*
 * Resolves a play item's source url into a playable url, then hands the item to the subclass's
 * startPlayer. play picks one of three paths: YouTube extraction, m3u8 dispatch with a rotating
 * iterator per source url, or pass-through. It then records the resolved url, notifies the url
 * listener and, depending on state, either plays directly or first swaps in an AlbumPlayerHelper
 * agent uri. The notify methods forward player events to the listeners set here, while a
 * single-thread scheduler polls position every second and posts it to the main thread. release
 * tears down the player, the pending url request, the scheduler and the connectivity listener, and
 * afterwards every play is ignored.
 */
package com.callara.vlive.live.player.impl

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.callara.vlive.bean.PlayItem
import com.callara.vlive.bean.entity.realm.PlayLogHelper
import com.callara.vlive.live.player.AlbumPlayerHelper
import com.callara.vlive.live.player.IXyzMediaPlayer
import com.callara.vlive.live.player.ViewPlayer
import com.callara.vlive.live.player.XyzAndroidMediaPlayer
import com.callara.vlive.live.player.XyzExoPlayer
import com.callara.vlive.live.player.XyzIjkMediaPlayer
import com.xyz.base.app.collect.CompositeExReporter
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.service.svc.BadResponseException
import com.xyz.base.service.vod.DispatchResultCacheRx
import com.xyz.base.utils.L
import com.xyz.base.utils.LoopListIterator
import com.xyz.base.utils.asIterator
import com.xyz.module.connchecker.HostConnectivityManager
import com.xyz.module.support.backdoor.BackdoorWindow
import com.xyz.module.support.toast.Toasty
import com.xyz.module.tvbus.ReporterUtils
import com.xyz.module.y2extractor.Y2Extractor
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import tv.danmaku.ijk.media.player.IMediaPlayer
import tv.danmaku.ijk.media.player.misc.ITrackInfo
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

abstract class BasePlayerImpl(val context: Context) : ViewPlayer {

    /**
     * Set by setPlayType and read by createPlayer: 0 is Android, 1 is Ijk, 2 is Exo, and any other
     * value falls back to the Android player.
     */
    private var playerType = 0
    /**
     * Set by setDecodeType; only the value 2 changes createPlayer, giving the Ijk player 0 instead
     * of 1.
     */
    private var decodeMode = 0

    private var currentItem: PlayItem? = null
    /**
     * Set in release's finally block, so it holds even if teardown throws; once true, logAndPlay
     * drops every play.
     */
    private var released = false

    /**
     * The pending url resolution; play disposes it before starting another, so only the latest
     * request reaches its subscriber.
     */
    private var urlDisposable: Disposable? = null
    /**
     * Last resolved url, exposed through name; empty name until the first resolution succeeds.
     */
    private var finalUrl: String? = null

    /**
     * Keyed by the original m3u8 source url; keeps the dispatched urls so repeated plays of the
     * same source step through them without dispatching again.
     */
    private val loopListIterators = mutableMapOf<String, LoopListIterator<String>>()

    /**
     * Every listener starts as an empty implementation, so the notify methods never need a null
     * check.
     */
    private var infoListener: ViewPlayer.OnInfoListener = ViewPlayer.EmptyOnInfoListener()
    private var preparedListener: ViewPlayer.OnPreparedListener =
        ViewPlayer.EmptyOnPreparedListener()
    private var errorListener: ViewPlayer.OnErrorListener = ViewPlayer.EmptyOnErrorListener()
    private var completedListener: ViewPlayer.OnCompletedListener =
        ViewPlayer.EmptyOnCompletedListener()
    private var urlChangedListener: ViewPlayer.OnUrlChangedListener =
        ViewPlayer.EmptyOnUrlChangedListener()
    private var positionChangedListener: ViewPlayer.OnPositionChangedListener =
        ViewPlayer.EmptyOnPositionChangedListener()

    /**
     * Runs the once-per-second position poll started in init; release shuts it down.
     */
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Set by setAspectRatio; in play, values 1 to 4 route playback through an AlbumPlayerHelper
     * agent uri, and any other value plays directly.
     */
    private var state = -1

    /**
     * Builds a fresh player from the current playerType on every call; nothing is cached.
     */
    fun getMediaPlayer(): IMediaPlayer = createPlayer(playerType)

    init {
        // Registered with BasePlayerImpl::class as key, which release uses to remove it; a timed
        // report is sent only when the status is 2.
        HostConnectivityManager.addListener({ h, s ->
            if (s == 2) {
                ReporterUtils.reportTimed(context.applicationContext, "1", "video-$h")
            }
        }, BasePlayerImpl::class)
        // Starts immediately and repeats every second on the scheduler thread; position is read
        // only while playing, and notifyPosition moves delivery to the main thread.
        scheduler.scheduleAtFixedRate({
            if (isPlaying) {
                val pos = currentPosition
                val dur = duration
                notifyPosition(pos, dur)
            }
        }, 0, 1, TimeUnit.SECONDS)
    }

    private fun createPlayer(type: Int): IXyzMediaPlayer {
        return when (type) {
            0 -> XyzAndroidMediaPlayer()
            1 -> {
                // For example decodeMode 2 gives XyzIjkMediaPlayer(0L), while 0, 1 or any other
                // value gives 1L.
                val value = if (decodeMode == 2) 0L else 1L

                XyzIjkMediaPlayer(value)
            }
            2 -> XyzExoPlayer(context)
            else -> XyzAndroidMediaPlayer()
        }
    }

    protected abstract fun startPlayer(playItem: PlayItem)
    protected abstract fun releasePlayer()

    /**
     * Gate for every start: logs the item and calls startPlayer unless release has already run.
     */
    private fun logAndPlay(item: PlayItem) {
        if (!released) {
            logPlay(item)
            startPlayer(item)
        } else {
            L.warn("Player($this) is released, ignore play")
        }
    }

    /**
     * Requires primarySource to be non-null; a null source throws here, before startPlayer.
     */
    private fun logPlay(item: PlayItem) {
        L.print(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>播放>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
        L.printf("          title: %s", item.title ?: "")
        L.printf("            url: %s", item.primarySource!!.url)
        L.printf("initialPosition: %d", item.initialPosition)
        L.print("<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<")
    }

    fun notifyCompleted() {
        completedListener.onCompleted(this)
    }

    fun notifyError(what: Int, extra: Int) {
        errorListener.onError(this, what, extra)
    }

    fun notifyInfo(what: Int, extra: Int) {
        infoListener.onInfo(this, what, extra)
    }

    /**
     * Posted to the main looper because the caller in init runs on the scheduler thread.
     */
    fun notifyPosition(current: Long, duration: Long) {
        mainHandler.post {
            positionChangedListener.onPositionChanged(current, duration)
        }
    }

    /**
     * Marks the play log as playing before telling the prepared listener.
     */
    fun notifyPlaying() {
        PlayLogHelper.markState(context, "playing")
        preparedListener.onPrepared(this)
    }

    /**
     * Chooses tracks in three passes: every track whose language matches the default locale, then
     * the first audio track if none is selected, then the first timed-text track if none is
     * selected.
     */
    fun selectPreferredTracks(xyzMediaPlayer: IXyzMediaPlayer) {
        val trackInfo = xyzMediaPlayer.getTrackInfo()

        val localLang = java.util.Locale.getDefault().isO3Language
        val localLang2 = java.util.Locale.getDefault().language

        for (idx in trackInfo.indices) {
            val info = trackInfo[idx]
            val language = info.getLanguage()

            // For an English locale localLang is eng and localLang2 is en, so a track tagged
            // either eng or en matches.
            val lang = java.util.Locale(language).language
            if (lang == localLang || lang == localLang2) {
                // Every match is selected in index order, so several tracks can be selected in
                // this pass.
                xyzMediaPlayer.selectTrack(idx)
            }
        }

        // Fallback runs only when the language pass left no audio track selected.
        if (xyzMediaPlayer.findTrackIndex(ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) < 0) {
            for (idx in trackInfo.indices) {
                val info = trackInfo[idx]
                if (info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    xyzMediaPlayer.selectTrack(idx)
                    break
                }
            }
        }

        // Same fallback for timed text.
        if (xyzMediaPlayer.findTrackIndex(ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) < 0) {
            for (idx in trackInfo.indices) {
                val info = trackInfo[idx]
                if (info.getTrackType() == ITrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    xyzMediaPlayer.selectTrack(idx)
                    break
                }
            }
        }

    }

    /**
     * Replaces any pending resolution, resolves the url and then plays; b receives any error from
     * the url stream before the default handling.
     */
    override fun play(playItem: PlayItem, b: ((Throwable) -> Unit)?) {
        currentItem = playItem
        urlDisposable?.dispose()
        urlDisposable =
            Flowable.just(currentItem!!.primarySource!!.url)
                .flatMap { url ->
                    if (url.contains("youtube", true)) {
                        Flowable.create<String>({ e ->
                            var tryTime = 3
                            var result: String? = null
                            // tryTime is checked as 3, 2, 1 and 0 before the test fails, so
                            // extraction runs up to four times; if every attempt fails, the
                            // original url is used unchanged.
                            while (result == null && tryTime-- >= 0) {
                                val extractResult = Y2Extractor.extract(url)
                                result =
                                    extractResult?.videos?.firstOrNull()?.getUrl()
                            }
                            if (result == null) {
                                result = url
                            }
                            e.onNext(result!!)
                            e.onComplete()
                        }, BackpressureStrategy.BUFFER)
                    } else if (url.contains("m3u8") && !url.contains("127.0.0")) {
                        // m3u8 urls containing 127.0.0 skip dispatch. A source seen before reuses
                        // its iterator's current entry; otherwise the dispatch result is fetched,
                        // its hosts are registered for connectivity checks and a new iterator is
                        // stored before the current entry is taken.
                        val dispatchUrls = loopListIterators[url]

                        // The doOnNext after this when advances the iterator once per emitted url,
                        // so the next play of the same source takes the following entry.
                        return@flatMap when {
                            dispatchUrls != null -> Flowable.just(dispatchUrls.current())
                            else -> {
                                DispatchResultCacheRx
                                    .rxDispatchResult(url)
                                    .doOnNext { urls ->
                                        // initial check host connectivity
                                        urls.forEach { url ->
                                            Uri.parse(url).host?.let { h ->
                                                HostConnectivityManager.addCheckWithDurations(h, 43200000L, 600000L)
                                            }
                                        }

                                        // make loop iterator
                                        loopListIterators[url] = urls.asIterator()!!
                                    }
                                    .map {
                                        // Reads the iterator stored by the doOnNext above, which
                                        // must run first.
                                        loopListIterators[url]!!.current()
                                    }
                            }
                        }.doOnNext { urls ->
                            loopListIterators[url]?.next()
                        }
                    } else {
                        // Any other url plays as given.
                        Flowable.just(url)
                    }
                }
                .compose(RxHelper.defaultSchedulers())
                .doFinally {
                    // Runs when the url stream completes, fails or is disposed, including when a
                    // newer play disposes this one.
                    PlayLogHelper.markState(context, "loading")
                }
                .subscribe({ u ->
                    finalUrl = u
                    // The resolved url goes to finalUrl, while url keeps the original; the play
                    // log, backdoor log and url listener all receive the original.
                    currentItem?.primarySource?.finalUrl = u
                    PlayLogHelper.url(context, currentItem!!.primarySource!!.url)
                    BackdoorWindow.log("base url is ${currentItem!!.primarySource!!.url}")

                    urlChangedListener.onUrlChanged(this@BasePlayerImpl, currentItem!!.primarySource!!.url)

                    // state values 1 to 4 play through an agent uri obtained for the source url;
                    // without a source url nothing plays.
                    when (state) {
                        // these states play through the AlbumPlayerHelper proxy url
                        1, 2, 3, 4 -> {
                            val url = playItem.primarySource?.url ?: return@subscribe

                            AlbumPlayerHelper.agent(url) { agentUri ->
                                L.debug("url is $url")
                                L.debug("agentUrl is $agentUri")

                                // Overwrites the item's source url with the agent uri, so the item
                                // carries the agent uri from here on.
                                playItem.primarySource!!.url = agentUri
                                logAndPlay(playItem)
                                BackdoorWindow.log("host and port is ${AlbumPlayerHelper.getProxyAddress()}")
                            }
                        }
                        else -> {
                            logAndPlay(playItem)
                        }
                    }

                }, { e ->
                    b?.invoke(e)
                    // BadResponseException with retCode E000001 is dropped silently; every other
                    // error is toasted, reported and printed.
                    when (e) {
                        is BadResponseException -> {
                            when (e.retCode) {
                                "E000001" -> {
                                }
                                else -> {
                                    Toasty.error(context, "URL PARSE ERR: ${e.message}", 0).show()
                                    CompositeExReporter.report(e)
                                    e.printStackTrace()
                                }
                            }
                        }
                        else -> {
                            Toasty.error(context, "URL PARSE ERR: ${e.message}", 0).show()
                            CompositeExReporter.report(e)
                            e.printStackTrace()
                        }
                    }
                })
    }

    override val name: String
        get() = finalUrl ?: ""

    override fun setPlayType(type: Int) {
        playerType = type
    }

    override fun setAspectRatio(aspectRatio: Int) {
        state = aspectRatio
    }

    override fun setDecodeType(decodeType: Int) {
        decodeMode = decodeType
        // A playing player is restarted with stop then start; when not playing, only the field
        // changes.
        if (isPlaying) {
            stop()
            start()
        }
    }

    override val playType: Int
        get() = playerType

    override val playItem: PlayItem?
        get() = currentItem

    override val videoHeight: Int
        get() = decodeMode

    /**
     * Steps run in order inside one try, so an exception skips the later steps; the finally block
     * still marks the player released.
     */
    override fun release() {
        try {
            releasePlayer()
            urlDisposable?.dispose()
            AlbumPlayerHelper.reset()
            HostConnectivityManager.removeListener(BasePlayerImpl::class)
            scheduler.shutdownNow()
            mainHandler.removeCallbacksAndMessages(null)
        } catch (e: Exception) {
            e.printStackTrace()
            Toasty.normal(context, "Release Player Ex: ${e.javaClass.simpleName}").show()
        } finally {
            released = true
        }
    }

    /**
     * Each setter replaces the previous listener; only one listener of each kind is kept.
     */
    override fun setOnCompletedListener(listener: ViewPlayer.OnCompletedListener) {
        completedListener = listener
    }

    override fun setOnErrorListener(listener: ViewPlayer.OnErrorListener) {
        errorListener = listener
    }

    override fun setOnInfoListener(listener: ViewPlayer.OnInfoListener) {
        infoListener = listener
    }

    override fun setOnPositionChangedListener(listener: ViewPlayer.OnPositionChangedListener) {
        positionChangedListener = listener
    }

    override fun setOnPreparedListener(listener: ViewPlayer.OnPreparedListener) {
        preparedListener = listener
    }

    override fun setOnUrlChangedListener(listener: ViewPlayer.OnUrlChangedListener) {
        urlChangedListener = listener
    }

}
