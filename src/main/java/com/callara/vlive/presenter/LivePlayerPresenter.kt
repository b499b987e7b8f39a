/*
 * Drives the live player screen: it loads channel categories, numbers their channels, builds the
 * combined and favorites categories, picks a starting channel and hands the result to the view. It
 * also keeps play logs, viewer feedback and a network speed readout. onBackPressed is the entry
 * point of the load pipeline. That pipeline attaches this presenter to PlayManager as its worker
 * and, when it completes, starts a background sync of expanded categories. changeChannel is where
 * the current channel switches: it closes the previous play log before opening the next.
 * Long-running streams go into disposables, so onRelease can stop them together with the HDMI
 * timer and the auto-iteration stream.
 */
package com.callara.vlive.presenter

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.callara.vlive.LiveProductCfgManager
import com.callara.vlive.TvLiveModule
import com.callara.vlive.VliveModule
import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.bean.ChannelData
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.entity.realm.PlayLogHelper
import com.callara.vlive.bean.settings.BaseSetting
import com.callara.vlive.bean.settings.FeedbackSetting
import com.callara.vlive.contract.ILivePlayer
import com.callara.vlive.lib.R
import com.callara.vlive.utils.NetworkUtils
import com.callara.vlive.utils.collector.CollectorHelper
import com.xyz.base.app.mvp.BasePresenter
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.utils.L
import com.xyz.module.auth.AuthModule
import com.xyz.module.support.HdmiHelper
import com.xyz.module.support.backdoor.BackdoorWindow
import com.xyz.module.support.toast.Toasty
import com.xyz.module.tvbus.ReporterUtils
import com.xyz.module.tvbus.TvbusHelper
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.util.Collections
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import com.xyz.base.utils.NetworkUtils as BaseNetworkUtils

class LivePlayerPresenter(context: Context, view: ILivePlayer.IView, model: ILivePlayer.IModel) :
        BasePresenter<ILivePlayer.IView, ILivePlayer.IModel>(context, view, model), ILivePlayer.IPresenter, PlayManager.Worker {

    /**
     * Built lazily on first use from whatever allChannels holds at that moment, keeping only type
     * 0 channels. Channels added to allChannels later never reach this iterator.
     */
    private val channelIterator: ListIterator<XyzChannel> by lazy {
        allChannels.filterTo(arrayListOf()) {
            it.type == 0
        }.listIterator()
    }
    /**
     * Synchronized because the load pipeline appends to it from a stream operator while other
     * callbacks may read it. Each load appends every category's channels again without clearing,
     * so repeated loads accumulate entries.
     */
    private val allChannels: MutableList<XyzChannel> = Collections.synchronizedList(arrayListOf())
    /**
     * Created on the thread that constructs the presenter. Work posted through it from the load
     * stream runs on that thread, and onRelease clears everything still pending.
     */
    private val handler: Handler = Handler()
    private val disposables: CompositeDisposable = CompositeDisposable()
    private var currentChannel: XyzChannel? = null
    /**
     * Kept outside the disposables composite so onResume can check it and toggle it on its own.
     * For that reason onRelease disposes it separately.
     */
    private var iterateDisposable: Disposable? = null
    /**
     * lastBytes and lastTimeMillis hold the previous sample of the speed readout in onRefresh.
     * Each new sample is measured as a difference from them.
     */
    private var lastBytes: Long = 0
    /**
     * Direction flag for nextChannel; it flips each time the iterator reaches either end of the
     * list.
     */
    private var forward: Boolean = true
    /**
     * Feedback flags reported for the current channel. getSettings copies them back into the
     * settings list, and changeChannel clears them, so flags never carry over to another channel.
     */
    private var lastFeedback: FeedbackSetting? = null
    /**
     * Maps tvNo to an assigned channel number. As a field it outlives a single load, so later
     * loads give a channel with the same tvNo the same number again.
     */
    private var channelNoMap: MutableMap<String?, Int?> = mutableMapOf()
    /**
     * Timer stream for the box-info overlay of the current channel. It is replaced whenever the
     * channel changes.
     */
    private var boxInfoDisposable: Disposable?= null
    private var lastTimeMillis: Long = 0

    init {
        initHdmiPluggedReceiver()
    }

    /**
     * Closes the player when HDMI stays unplugged for 30 seconds. A re-plug within that window
     * cancels the pending close. On the one device brand matched below, no callback is registered
     * at all.
     */
    private fun initHdmiPluggedReceiver() {
        when (Build.BRAND.lowercase(Locale.getDefault())) {
            "xiaomi" -> return
        }
        // A separate main-looper handler, so the removeCallbacksAndMessages calls here and in the
        // wrapper below affect only the HDMI close task.
        val handler = Handler(Looper.getMainLooper())
        HdmiHelper.setStateCallback { state ->
            L.info("HDMI plugin state changed >>> $state")

            if (state) {
                handler.removeCallbacksAndMessages(null)
            } else if (!disposables.isDisposed) {
                // Scheduled only while the composite is still live, so an unplug after release
                // cannot queue a finish. The connection is checked again when the delay expires,
                // in case the plug came back without a callback.
                handler.postDelayed({
                    if (!HdmiHelper.isHdmiConnected) {
                        view.finish()
                    }
                }, 30 * 1000)
            }
        }
        // Wraps the handler in a Disposable so that disposing the composite in onRelease also
        // drops any pending close.
        val disposable = object : Disposable {
            private var disposed = false

            override fun dispose() {
                handler.removeCallbacksAndMessages(null)
                disposed = true
            }

            override fun isDisposed(): Boolean = disposed
        }
        disposables.add(disposable)
    }

    /**
     * Walks the type 0 channels back and forth. At either end it flips direction and takes a step
     * the other way, so the channel at each end is returned twice in a row. Example with A, B, C:
     * A, B, C, C, B, A, A, B.
     */
    private fun nextChannel(): XyzChannel {
        return if (forward) {
            if (channelIterator.hasNext()) channelIterator.next() else {
                forward = false
                nextChannel()
            }
        } else {
            if (channelIterator.hasPrevious()) channelIterator.previous() else {
                forward = true
                nextChannel()
            }
        }
    }

    /**
     * Returns true for any FeedbackSetting, even one with no flag set, so onSettingSelected treats
     * it as handled. Each set flag sends its own collector event and play-log entry, bumps the
     * feedback count of the last play log, and records a fixed text label. The setting is
     * remembered and a toast shown only when at least one flag is set.
     */
    private fun handleFeedback(setting: BaseSetting): Boolean {
        if (setting is FeedbackSetting) {
            if (setting.isCannotPlay) {
                CollectorHelper.apply {
                    onPlayEnd(context, currentChannel)
                    lastPlayLog.increaseFeedbackCount()
                }
                PlayLogHelper.feedback(context, "无法播放")
            }
            if (setting.isPictureNotClear) {
                CollectorHelper.apply {
                    onPlayError(context, currentChannel)
                    lastPlayLog.increaseFeedbackCount()
                }
                PlayLogHelper.feedback(context, "画面不清晰")
            }
            if (setting.isPlayStuck) {
                CollectorHelper.apply {
                    onChannelSwitch(context, currentChannel)
                    lastPlayLog.increaseFeedbackCount()
                }
                PlayLogHelper.feedback(context, "播放总是卡顿")
            }
            if (setting.isCannotPlay || setting.isPictureNotClear || setting.isPlayStuck) {
                lastFeedback = setting
                Toasty.success(context, R.string.feedback_tip, 0).show()
            }
            return true
        }
        return false
    }

    /**
     * The only place the current channel switches. The same channel returns false and nothing
     * happens; equality is decided by XyzChannel's equals. Otherwise the old channel's play log is
     * paused and ended before a new log is created and started, so at most one log is open.
     */
    private fun changeChannel(channel: XyzChannel, vararg ext: Any): Boolean {
        if (channel == currentChannel) return false
        currentChannel?.let {
            CollectorHelper.apply {
                onPlayPause(view.playerContainer.context, it)
                lastPlayLog.markEndPlay()
                onFeedback(context, it, 0)
            }
        }
        CollectorHelper.apply {
            onPlayStart(view.playerContainer.context, channel)
            createPlayLog(channel)
            lastPlayLog.markStartPlay()
        }
        // Assigned before the view calls, so view callbacks that ask getCurrentChannel already see
        // the new channel.
        currentChannel = channel
        lastFeedback = null
        model.setCurrentChannel(channel)
        // Only type 0 channels go through the broadcast builder.
        if (channel.type == 0) {
            sendChannelChangedBroadcast(channel)
        }

        view.dismissLoading()
        view.onChannelLongPress(channel)
        view.playChannel(channel, *ext)
        view.showTitle("切换频道: ${channel.name}(${channel.tvNo})")
        return true
    }

    /**
     * 构建频道变化通知（目前不发送）
     */
    private fun sendChannelChangedBroadcast(channel: XyzChannel) {
        val intent = Intent().apply {
            action = "com.callara.vlive.action.LIVE_CHANNEL_CHANGED"
            putExtra("url", channel.getUrl().first())
            putExtra("package", context.packageName)
            putExtra("product", TvLiveModule.getProjectId())
        }
    }

    @SuppressLint("CheckResult")
    private fun updateLocalChannelCategories() {
        // For each categories emission, all categories are stored in the model. Channels are then
        // observed only for the expanded ones, and each result is paired with its category.
        // concatMap keeps this to one category at a time, in order.
        disposables.add(model.observeCategories()
                .concatMap { categories: List<ChannelCategory> ->
                    val expandedCategories = categories.filter { model.isCategoryExpanded(it) }
                    model.setCategories(categories)
                    Flowable.fromIterable(expandedCategories)
                }.concatMap { category: ChannelCategory ->
                    model.observeChannels(category).zipWith(Flowable.just(category),
                            BiFunction<List<XyzChannel>, ChannelCategory, Pair<ChannelCategory, List<XyzChannel>>> { channels, zippedCategory ->
                                zippedCategory to channels
                            })
                }
                .subscribeOn(Schedulers.newThread())
                .subscribe({
                    // Each expanded category's channel list is written to the model as it arrives.
                    model.setCategoryChannels(it.first, it.second)
                }, {
                    it.printStackTrace()
                }))
    }

    override fun isPlaying(channel: XyzChannel): Boolean {
        return model.isFavorite(channel)
    }

    /**
     * The model's settings list is updated in place before it is returned. Every FeedbackSetting
     * gets the flags of lastFeedback, or false when none is stored, and is marked as having
     * feedback.
     */
    override fun getSettings(): List<BaseSetting> {
        return model.getSettings().apply {
            forEach {
                if (it is FeedbackSetting) {
                    it.isCannotPlay = lastFeedback?.isCannotPlay ?: false
                    it.isPictureNotClear = lastFeedback?.isPictureNotClear ?: false
                    it.isPlayStuck = lastFeedback?.isPlayStuck ?: false
                    it.isHasFeedback = true
                }
            }
        }
    }

    /**
     * Ends all presenter work: composite streams, the auto-iteration stream and posted tasks. An
     * open play log for the current channel is closed the same way changeChannel closes one, then
     * PlayManager's current channel is cleared.
     */
    override fun onRelease() {
        disposables.dispose()
        iterateDisposable?.dispose()
        handler.removeCallbacksAndMessages(null)

        currentChannel?.let {
            CollectorHelper.apply {
                onPlayPause(view.playerContainer.context, it)
                lastPlayLog.markEndPlay()
                onFeedback(context, it, 0)
            }
            currentChannel = null
        }
        PlayManager.setCurrentChannel(null)
    }

    override fun reset() {
        currentChannel = null
        model.reset()
    }

    override fun stop(channel: XyzChannel) {
        if (model.isBlocked(channel)) {
            Toasty.info(context, context.getString(R.string.add_to_favorite), 0).show()
            view.onChannelSelected(channel)
        }
    }

    override fun clear2(channel: XyzChannel) {
        if (model.isPlayable(channel)) {
            Toasty.info(context, context.getString(R.string.removed_from_favorite), 0).show()
            view.onChannelClicked(channel)
        }
    }

    /**
     * Toggles auto-iteration. If the stream is still running it is stopped and the method returns.
     * Otherwise a new stream plays nextChannel once a minute, starting immediately. Because of
     * concatMap, the next tick waits until the previous tryPlay completes.
     */
    override fun onResume() {
        iterateDisposable?.let {
            if (!it.isDisposed) {
                Toasty.normal(context, "Stop to iterate all channels.", 0).show()
                it.dispose()
                return
            }
        }

        Toasty.normal(context, "Start to iterate all channels.", 0).show()
        iterateDisposable = Flowable
                .interval(0, 1, TimeUnit.MINUTES, AndroidSchedulers.mainThread())
                .concatMap {
                    PlayManager.tryPlay(nextChannel())
                }
                .subscribe()
    }

    override fun onPause() {
        model.getCurrentChannel()?.apply {
            PlayManager.tryPlay(this).subscribe()
        }
    }

    /**
     * Delegates to changeChannel; a false result means the requested channel is already current.
     */
    override fun play(channel: XyzChannel, vararg ext: Any): Boolean {
        return changeChannel(channel, *ext)
    }

    /**
     * Restarts the box-info overlay for the new channel. Every showBoxInfoInterval minutes loading
     * is hidden, and after showBoxInfoTime more minutes it is dismissed. Example: interval 10,
     * time 2 hides at 0, 10 and 20 and dismisses at 2, 12 and 22. Because of concatMap, each timer
     * waits for the previous one to finish.
     */
    override fun onChannelChanged(channel: XyzChannel?) {
        view.hideControls()
        boxInfoDisposable?.let {
            if (!it.isDisposed){
                boxInfoDisposable?.dispose()
                boxInfoDisposable = null
            }
        }
        if (channel?.playConfig?.showBoxInfo == true){
            val disposable = Flowable.interval(0, channel.playConfig.showBoxInfoInterval, TimeUnit.MINUTES)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext {
                        view.hideLoading()
                    }
                    .concatMap {
                        Flowable.timer(channel.playConfig.showBoxInfoTime, TimeUnit.MINUTES)
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        view.dismissLoading()
                    }, {
                        it.printStackTrace()
                        view.dismissLoading()
                    })
            // Added to the composite as well, so onRelease stops it even if no later channel
            // change replaces it.
            disposables.add(disposable)
            boxInfoDisposable = disposable
        }
    }

    /**
     * Re-applies the current feedback flags through handleFeedback. Stored flags therefore produce
     * their collector events and toast again.
     */
    override fun onPlayClicked() {
        getSettings().forEach {
            handleFeedback(it)
        }
    }

    /**
     * Samples received kilobytes every 2 seconds and converts the difference to KB/s. Example: 200
     * KB more than the last sample, taken 2000 ms later, gives 200 × 1000 / 2000 = 100 KB/s.
     */
    override fun onRefresh() {
        val disposable = Flowable.interval(0, 2, TimeUnit.SECONDS).concatMap {

            val currentBytes = NetworkUtils.readRxKilobytes(context)
            val currentTimeMillis = System.currentTimeMillis()
            // The factor 1000 turns the millisecond gap into seconds, so the result is kilobytes
            // per second.
            val v = 1F * (currentBytes - lastBytes) * 1000F * 1 / (currentTimeMillis - lastTimeMillis)
            lastTimeMillis = currentTimeMillis
            lastBytes = currentBytes
            Flowable.just(v)
        }
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    lastBytes = NetworkUtils.readRxKilobytes(context)
                }
                .subscribe({
                    // The loading text includes the channel name once a channel is current; the
                    // net speed text always shows the rate alone.
                    val info: String = if (currentChannel == null) {
                        String.format(Locale.getDefault(), "%.2fKB/s", it)
                    } else {
                        String.format(Locale.getDefault(), "%s  |  %.1fKB/s", currentChannel?.name, it)
                    }
                    view.showLoadingSpeed(info)
                    val netSpeedInfo: String = String.format(Locale.getDefault(), "%.1fKB/s", it)
                    view.showNetSpeed(netSpeedInfo)
                }, {
                    it.printStackTrace()
                })

        disposables.add(disposable)
    }

    /**
     * The setting is applied to the model first. The return value only says whether it was a
     * feedback setting.
     */
    override fun onSettingSelected(baseSetting: BaseSetting): Boolean {
        model.applySetting(baseSetting)
        return handleFeedback(baseSetting)
    }

    /**
     * Starts the full channel load, but only when the network is connected. Without a connection,
     * only the login error below is shown.
     */
    override fun onBackPressed() {
        if (BaseNetworkUtils.isConnected(context)) {
            // The streaming server is started only when login data exists and the server is not
            // already running. Without login data, the channel load below still runs.
            if (AuthModule.loginResult != null) {
                TvbusHelper.apply {
                    if (!isRunning()) {
                        startServer(
                            TvLiveModule.getProjectId(),
                            AuthModule.loginResult!!.userId.toString(),
                            AuthModule.loginResult!!.cmsToken,
                            LiveProductCfgManager.getTvbusDohList() ?: "",
                            context.resources.getBoolean(R.bool.enable_tvbus_init_proxy),
                            5,
                            listener = object : TvbusHelper.ServerListener() {
                                override fun onStats(
                                    type: Int, uploadAll: Int, uploadSucc: Int, downloadAll: Int, downloadSucc: Int
                                ) {
                                    L.debug("onInit[$type] >>> $uploadAll, $uploadSucc, $downloadAll, $downloadSucc")
                                    // Zero upload totals only hide the controls. Type 5 shows the
                                    // detail view and then hides the controls. Any other type
                                    // shows the info with that type.
                                    if (uploadAll == 0 && uploadSucc == 0) {
                                        view.hideControls()
                                    } else if (type == 5) {
                                        view.showProgramDetail(uploadAll.toString(), uploadSucc.toString(), downloadAll.toString(), downloadSucc)
                                        view.hideControls()
                                    } else {
                                        view.showProgramInfo(type, uploadAll.toString(), uploadSucc.toString(), downloadAll.toString(), downloadSucc)
                                    }
                                    BackdoorWindow.log("TvBus inited: $uploadAll, $uploadSucc, $downloadAll, $downloadSucc")
                                }

                                override fun onStarted(type: Int) {
                                    if (type == 1) {
                                        view.showSettings()
                                    }
                                }

                                // The view always receives the failure type. Type 5 also pauses
                                // playback and hides the controls.
                                override fun onFailed(type: Int) {
                                    L.debug("onTimeout >>> $type")
                                    view.showVolume(type)

                                    if (type == 5) {
                                        view.pausePlayback()
                                        view.hideControls()
                                    }
                                    BackdoorWindow.log("TvBus inited timeout")
                                }
                            })
                    }
                }
            }
            // Shared by the whole pipeline. The categories step fills it, later steps add the ALL
            // and LIKE categories, and the final step returns it to the success consumer.
            val channelData = ChannelData()
            val time = System.currentTimeMillis()
            // Cached categories come first. Only when they are empty are categories read from
            // observeCategories, blocking for the first emission. The result is a pair of network
            // categories and local categories, and exactly one side is filled.
            val flowable = model.fetchCategories()
                    .concatMap { categories ->
                        if (categories.isEmpty()) {
                            val categoriesFromNet = model.observeCategories().blockingFirst()
                            model.setCategories(categoriesFromNet)
                            // Posted through the handler so the view call runs on the presenter's
                            // thread rather than on the stream's thread.
                            handler.post {
                                view.showLoading(true, context.getString(R.string.updating_channels, 0, categoriesFromNet.size))
                            }
                            Flowable.just(categoriesFromNet to emptyList<ChannelCategory>())
                        } else {
                            Flowable.just(emptyList<ChannelCategory>() to categories)
                        }
                    }.doOnNext { listListPair: Pair<List<ChannelCategory>, List<ChannelCategory>> ->
                        // 网络与本地分类一起作为频道数据的分类
                        channelData.categories.addAll(listListPair.first)
                        // Both lists are added, but one side is always empty, so categories are
                        // not duplicated here.
                        channelData.categories.addAll(listListPair.second)
                    }.concatMap { listListPair: Pair<List<ChannelCategory>, List<ChannelCategory>> ->
                        val networkCategories = listListPair.first
                        val localCategories = listListPair.second

                        // Counts network categories as they finish, for the progress text. Example
                        // with 5 categories: 1 of 5 after the first, then up to 5 of 5.
                        val atomicInteger = AtomicInteger(0)
                        // Channels of each network category are observed in order. Each list is
                        // stored in the model and on the category, then all lists are flattened
                        // into one. An empty category list gives an empty result at once, so the
                        // zip below still gets a value.
                        val networkSource: Flowable<List<XyzChannel>> = Flowable.just(networkCategories)
                                .concatMap {
                                    if (it.isEmpty()) {
                                        Flowable.just(arrayListOf())
                                    } else {
                                        Flowable.fromIterable(networkCategories)
                                                .concatMap { networkCategory ->
                                                    model.observeChannels(networkCategory)
                                                            .map { channels ->
                                                                L.debug("[网络]${networkCategory.name}(${networkCategory.versionCode}): ${channels.joinToString { info -> "${info.channelNo}. ${info.name}" }}")
                                                                model.setCategoryChannels(networkCategory, channels)
                                                                networkCategory.xyzChannelList = channels.toMutableList()
                                                                channels
                                                            }
                                                }
                                                .observeOn(AndroidSchedulers.mainThread())
                                                .doOnNext {
                                                    view.showLoading(true, context.getString(R.string.updating_channels, atomicInteger.incrementAndGet(), networkCategories.size))
                                                }
                                                .toList()
                                                .map { it.flatten() }
                                                .toFlowable()
                                    }
                                }
                        // Local categories are read from the cache. If reading one fails, that
                        // category is selected in the model and its channels are fetched from the
                        // network instead.
                        val localSource: Flowable<List<XyzChannel>> = Flowable.fromIterable(localCategories)
                                .concatMap { category ->
                                    model.fetchChannels(category)
                                            .map {
                                                L.debug("[本地缓存]${category.name}(${category.versionCode}): ${it.joinToString { info -> "${info.channelNo}. ${info.name}" }}")
                                                model.setCategoryChannels(category, it)
                                                category.xyzChannelList = it.toMutableList()
                                                it
                                            }
                                            .onErrorResumeNext(Function<Throwable, Flowable<List<XyzChannel>>> { throwable ->
                                                model.selectCategory(category)
                                                L.warn("发生错误，将从网络中获取频道数据 (${throwable.message})")
                                                model.observeChannels(category)
                                                        .map {
                                                            L.debugFormat("[缓存错误，网络获取]%s(%s)：%s", category.name, category.versionCode
                                                                    ?: "", it.toString())
                                                            model.setCategoryChannels(category, it)
                                                            category.xyzChannelList = it.toMutableList()
                                                            it
                                                        }
                                            })
                                }
                                .toList()
                                .map { it.flatten() }
                                .toFlowable()
                                .onErrorResumeNext(Function<Throwable, Flowable<List<XyzChannel>>> { networkSource })

                        // Both sides run on io threads and are combined with network channels
                        // first, then local channels. The zip waits for one list from each side.
                        Flowable.zip(networkSource.subscribeOn(Schedulers.io()),
                                localSource.subscribeOn(Schedulers.io()),
                                BiFunction<List<XyzChannel>, List<XyzChannel>, ArrayList<XyzChannel>> { t1, t2 ->
                                    arrayListOf<XyzChannel>().apply {
                                        addAll(t1)
                                        addAll(t2)
                                    }
                                })
                    }.doOnNext {
                        // The presenter becomes PlayManager's worker only after channel data has
                        // arrived.
                        PlayManager.attach(this, view.playerContainer.rootView)
                    }
                    .map { channels ->
                        val start = System.currentTimeMillis()
                        // Logical numbers already taken by channels. Free numbers are handed out
                        // around them.
                        val logicalChannelList = channels.filter { it.logicalChannelNum > 0 }.map { it.logicalChannelNum }
                        channels.filter {
                            it.logicalChannelNum > 0
                        }.forEach {
                            channelNoMap[it.tvNo] = it.logicalChannelNum
                        }

                        // 未占用的逻辑频道号，只在分配给频道后递增
                        var logicalNum = 1
                        // Channel number precedence: the channel's own logical number first, then
                        // a number assigned earlier to its tvNo, then a new free number. A new
                        // number is given only if the channel has none or is type 1. Example:
                        // logical numbers 2, 0, 0 with no earlier entries give 2, 1 and 3, because
                        // 2 is skipped as taken.
                        channels.forEach { channel ->
                            while (logicalChannelList.contains(logicalNum)) {
                                logicalNum += 1
                            }

                            if (channel.logicalChannelNum > 0) {
                                channel.channelNo = channel.logicalChannelNum
                            } else if ((channelNoMap[channel.tvNo] ?: 0) > 0) {
                                channel.channelNo = channelNoMap[channel.tvNo] ?: 0
                            } else if (channel.channelNo <= 0 || channel.type == 1) {
                                channel.channelNo = logicalNum
                                channelNoMap[channel.tvNo] = channel.channelNo
                                logicalNum += 1
                            }
                        }
                        L.debug("Cost of setting logic channel num >>> ${System.currentTimeMillis() - start}")
                        // The channel list from the zip is used only for numbering; the data
                        // passed on is channelData, whose categories hold the same channel
                        // objects.
                        channelData
                    }
                    .map { data: ChannelData ->
                        val all = ChannelCategory.ALL

                        val start = System.currentTimeMillis()
                        val channels = data.categories.flatMap { it.xyzChannelList }
                        // The field allChannels receives every channel. The local allChannels
                        // declared next shadows it within this step only.
                        allChannels.addAll(channels)
                        // ALL holds clones, so setting their category does not change the
                        // originals. Duplicates by name keep the first occurrence, type 1 channels
                        // are left out, and the list is sorted by resourceOrder.
                        val allChannels = channels.distinctBy { it.name }.filter { it.type != 1 }.map { it.clone() as XyzChannel }.apply {
                            forEach { it.channelCategory = all }
                        }.sortedWith(Comparator { c1, c2 -> c1.resourceOrder.compareTo(c2.resourceOrder) })

                        all.xyzChannelList = allChannels.toMutableList()
                        L.debug("Cost of building ALL category >>> ${System.currentTimeMillis() - start}")
                        // A resource flag decides whether ALL goes first or last. This also
                        // affects which match wins in the channel search below.
                        if (context.resources.getBoolean(R.bool.ch_all_catg_on_top)) {
                            data.categories.add(0, all)
                        } else {
                            data.categories.add(all)
                        }
                        data
                    }
                    .map {
                        // Here allChannels is the field, so LIKE is built from every loaded
                        // channel, type 1 included, filtered by favorite status and deduplicated
                        // by rawId. The list is cleared first because LIKE is a shared object that
                        // is filled again on each load.
                        if (VliveModule.favorites) {
                            val like = ChannelCategory.LIKE
                            val start = System.currentTimeMillis()
                            like.xyzChannelList.clear()
                            like.xyzChannelList.addAll(allChannels.filter { model.isFavorite(it) }.distinctBy { it.rawId }.map { it.clone() as XyzChannel }.apply {
                                forEach { it.channelCategory = like }
                            })
                            L.debug("Cost of building LIKE category >>> ${System.currentTimeMillis() - start}")

                            // LIKE goes first, ahead of ALL even when ALL was put at the top.
                            it.categories.add(0, like)
                        }
                        it
                    }
                    .map { data: ChannelData ->
                        val currentChannelId = view.getPlaybackState()
                        var currentChannel: XyzChannel? = null
                        val currentTime = System.currentTimeMillis()
                        if (currentChannelId != 0) {
                            // 每个分类中的匹配都会覆盖前一个
                            data.categories.forEach { category ->
                                category.xyzChannelList.firstOrNull { it.rawId == currentChannelId }?.let {
                                    currentChannel = it
                                }
                            }
                        }
                        L.debug("Cost of finding channel by specific category >>> ${System.currentTimeMillis() - currentTime}")

                        val currentTime2 = System.currentTimeMillis()
                        if (currentChannel == null) {
                            val categoryId = view.getCategory()
                            if (categoryId != 0) {
                                for (category in data.categories) {
                                    if (category.id == categoryId) {
                                        currentChannel = category.xyzChannelList.firstOrNull()
                                        if (currentChannel != null) {
                                            break
                                        }
                                    }
                                }
                            }
                        }
                        L.debug("Cost of finding channel by specific category >>> ${System.currentTimeMillis() - currentTime2}")

                        val currentTime3 = System.currentTimeMillis()
                        if (currentChannel == null) {
                            val id = model.getSelectedIndex()
                            // Same object as data, so this searches the categories including ALL
                            // and LIKE. As in the first search, a match in a later category
                            // replaces an earlier one.
                            channelData.categories.forEach { category ->
                                category.xyzChannelList.firstOrNull { it.listId == id }?.let {
                                    currentChannel = it
                                }
                            }
                        }
                        L.debug("Cost of finding channel by last play >>> ${System.currentTimeMillis() - currentTime3}")

                        val channel = currentChannel ?: allChannels.getOrNull(0)

                        L.debug(">>>>>>>>>>>>>>cost: ${System.currentTimeMillis() - time}")
                        android.util.Pair(data, channel)
                    }
            var loadChannelsTime = 0L
            // doOnSubscribe shows the loading text and records the start time. doFinally reports
            // the elapsed load time whether the load succeeds, fails or is disposed.
            val disposable = flowable.compose(RxHelper.defaultSchedulers())
                    .doOnSubscribe {
                        loadChannelsTime = System.currentTimeMillis()
                        view.showLoading(true, context.getString(R.string.loading_channel_data))
                    }
                    .doFinally {
                        val locadChannelsTime = System.currentTimeMillis() - loadChannelsTime

                        L.info("locadChannelsTime $locadChannelsTime")
                        ReporterUtils.reportSwitch(
                            context,
                            System.currentTimeMillis(),
                            locadChannelsTime.toString(),
                            ""
                        )
                    }
                    .subscribe(ChannelLoadSuccessConsumer(this), ChannelLoadErrorConsumer(this)) {
                        // Runs only when the load completes, starting the background sync that
                        // keeps expanded categories up to date in the model.
                        updateLocalChannelCategories()
                    }
            disposables.addAll(disposable)
        } else {
            // Reached only when there is no network connection; the view is shown a combined
            // reason and suggested action.
            val message = String.format("%s, %s",
                    context.getString(R.string.fail_reason_no_login_data),
                    context.getString(R.string.fail_opt_re_login))
            view.showError(Error(message), null)
        }
    }

    override fun getCurrentChannel(): XyzChannel? {
        return currentChannel
    }

}
