/*
 * Starts the live-TV module's dependencies in a fixed order, logging how long each step takes, and
 * exposes feature flags and limits read from app resources. The context saved at the start of init
 * backs those resource getters and initVoice, so none of them may be used before init. Voice
 * language selection runs once during init and again whenever the voice language service binds,
 * and from then on the bound service is the language source. release tears down playback, the AAA
 * binding and the TvBus server.
 */
package com.callara.vlive

import android.app.Application
import android.content.Context
import com.callara.vlive.config.LocalConfigManager
import com.callara.vlive.lib.R
import com.callara.vlive.live.player.AlbumPlayerHelper
import com.callara.vlive.model.EpgManager
import com.callara.vlive.model.UrlManager
import com.callara.vlive.presenter.PlayManager
import com.callara.vlive.utils.collector.CollectorHelper
import com.xyz.aaaservice.support.AAAManager
import com.xyz.api.voicelan.VoiceLanguageHelper
import com.xyz.base.service.locate.bean.IpApiBean
import com.xyz.base.utils.AnyWhere
import com.xyz.base.utils.L
import com.xyz.base.voice.VoiceModule
import com.xyz.module.support.HdmiHelper
import com.xyz.module.support.upgrade.UpgradeModule
import com.xyz.module.tvbus.TvbusHelper
import com.xyz.module.vod.VodBase
import kotlin.system.measureTimeMillis

object VliveModule {
    private lateinit var context: Context
    /**
     * Chooses where initVoice reads the language from. It stays false until the voice language
     * service's bind listener fires.
     */
    private var binderVoiceLanguageService = false
    fun init(
        app: Application,
        projectIdProvider: (() -> String)? = null,
        locateResultCallback: ((IpApiBean) -> Unit)? = null
    ) {
        // Stored before any step because the voice setup and the resource getters below read it.
        context = app.applicationContext
        measureTimeMillis {
            VodBase.initDispatchCache(app)
        }.run {
            L.info(">>> initVodBase: ${this}ms")
        }
        measureTimeMillis {
            UpgradeModule.init(app)
        }.run {
            L.info(">>> initUpgradeModule: ${this}ms")
        }
        measureTimeMillis {
            // Only starts the IP lookup. Its result arrives later through locateResultCallback.
            TvLiveModule.init(app, projectIdProvider, locateResultCallback)
        }.run {
            L.info(">>> initTvLiveModule: ${this}ms")
        }
        measureTimeMillis {
            AlbumPlayerHelper.init(app)
        }.run {
            L.info(">>> initProxyHelper: ${this}ms")
        }
        measureTimeMillis {
            initCollector(app)
        }.run {
            L.info(">>> initCollector: ${this}ms")
        }
        measureTimeMillis {
            initLocalConfigManager(app)
        }.run {
            L.info(">>> initLocalConfigManager: ${this}ms")
        }
        measureTimeMillis {
            initEpgManager(app)
        }.run {
            L.info(">>> initEpgManager: ${this}ms")
        }
        measureTimeMillis {
            initUrlManager(app)
        }.run {
            L.info(">>> initUrlManager: ${this}ms")
        }
        measureTimeMillis {
            initTvBus(app)
        }.run {
            L.info(">>> initTvBus: ${this}ms")
        }
        measureTimeMillis {
            // Also asynchronous: product config is written to preferences when the fetch
            // completes, outside this timing.
            LiveProductCfgManager.init(app)
        }.run {
            L.info(">>> LiveProductCfgManager: ${this}ms")
        }
        measureTimeMillis {
            HdmiHelper.init(app)
        }.run {
            L.info(">>> HdmiHelper: ${this}ms")
        }
        measureTimeMillis {
            initVoice()
            // The listener sets the flag first, so the second initVoice call reads the language
            // from the bound service instead of the stored value.
            VoiceLanguageHelper.setOnBindListener { setBinderVoiceLanguageService(true);initVoice() }
        }.run {
            L.info(">>> selectVoiceType: ${this}ms")
        }
        measureTimeMillis {
            LiveControlManager.init(app)
        }.run {
            L.info(">>> initLiveControlManager: ${this}ms")
        }
        measureTimeMillis {
            // the launcher program's AAA service, if installed; release unbinds it
            AAAManager.bind(app)
        }.run {
            L.info(">>> bindAAAService: ${this}ms")
        }

    }

    fun setBinderVoiceLanguageService(b: Boolean) {
        binderVoiceLanguageService = b
    }

    /**
     * 调用 PlayManager.release() 和 AAAManager.unbind 释放解绑，并停止 TvBus 服务。
     */
    fun release(app: Application) {
        PlayManager.release()
        AAAManager.unbind(app)
        TvbusHelper.stopServer()
    }

    /**
     * Each getter reads the resource again on every access. All of them need init to have set
     * context.
     */
    val channelWindow
        get() = context.resources.getString(R.string.CHANNEL_WINDOW)
    val epgWindow
        get() = context.resources.getBoolean(R.bool.enable_epg_window)
    val timeshift
        get() = context.resources.getBoolean(R.bool.enable_timeshift)
    val favorites
        get() = context.resources.getBoolean(R.bool.FAVORITES_CHANNEL)
    val loginResult
        get() = context.resources.getInteger(R.integer.LOGINRESULT_VERIFICATION)
    val playDays
        get() = context.resources.getInteger(R.integer.PLAYBACK_DAYS)
    val preloadTs
        get() = context.resources.getInteger(R.integer.preload_ts_count)
    val reverseChannelBar
        get() = context.resources.getBoolean(R.bool.REVERSE_CHANNEL_BAR)

    val simplePasswordWindow
        get() = context.resources.getBoolean(R.bool.simple_password_window)

    val simplePlaybackSeekbar
        get() = context.resources.getBoolean(R.bool.simple_playback_seekbar)
    val isVoiceSearchEnabled
        get() = context.resources.getBoolean(R.bool.VOICE_SEARCH)
    /**
     * With base and pbase both 1, a resource of "80%" or "80%p" yields 0.8.
     */
    val voiceSimilarity
        get() = context.resources.getFraction(R.fraction.VOICE_SIMILARITY, 1, 1)

    private fun initCollector(application: Application) {
        CollectorHelper.init(application)
    }

    private fun initLocalConfigManager(application: Application) {
        LocalConfigManager.init(application)
    }

    private fun initEpgManager(application: Application) {
        EpgManager.ensureCacheDir(application)
    }

    private fun initUrlManager(application: Application) {
        UrlManager.loadBaseUrls(application)
    }

    private fun initTvBus(application: Application) {
        TvbusHelper.bindService(application)
    }

    fun initVoice() {
        L.debug("initVoice")
        L.debug("isBinderVoiceLanguageService "+binderVoiceLanguageService)

        // Before the service binds, the saved DefaultVoiceLanguage value is used, and a missing
        // value becomes an empty string.
        val defaultVoiceLanguage = if (binderVoiceLanguageService) {
            VoiceLanguageHelper.getVoiceLanguage()
        } else {
            AnyWhere(context, "DefaultVoiceLanguage").value2 ?: ""
        }
        L.debug("getdefvl $defaultVoiceLanguage")
        // The supported list depends on whether GCP speech-to-text is in use. The same stored
        // language can therefore be accepted in one mode and rejected in the other.
        val array = if (VoiceModule.useGcpStt) {
            context.resources.getStringArray(R.array.language_gcp_value)
        } else {
            context.resources.getStringArray(R.array.language_value)
        }
        // fall back to mandarin when the stored language is not supported
        val DEFAULT_INPUT_VALUE = "mandarin"
        // Example: with nothing saved, "" is absent from the array, so defIme becomes "mandarin".
        val defIme = if (array.indexOf(defaultVoiceLanguage) >= 0) {
            defaultVoiceLanguage
        } else {
            DEFAULT_INPUT_VALUE
        }
        L.debug("defIme $defIme")
        L.debug("updateSelectedLanguage  defIme= $defIme")
        val list = context.resources.getStringArray(R.array.zh_list)
            .toList()
        // The position in zh_list is only logged. A value of -1 means defIme is not in that list.
        val index = list.indexOf(defIme)
        L.debug("index = $index")
        // The language is set on the module, and also on the recognizer context when one exists.
        VoiceModule.setLanguage(defIme)
        VoiceModule.recognizerContext?.language = defIme
    }

}
