/*
 * Builds LivePlayerPresenter over a proxy screen that records every call and over either a model
 * that serves fixed categories or the real LivePlayerModel, then reads the recorded calls to check
 * numbering, category order, the channel played, favourites and error messages. Loading runs on
 * the main looper, so load() polls it until the presenter plays a channel or shows an error. Each
 * test starts the app first.
 */
package com.callara.vlive.presenter

import android.app.Application
import com.callara.vlive.app.startApp
import android.os.Looper
import android.widget.FrameLayout
import com.callara.vlive.bean.ChannelCategory
import com.callara.vlive.bean.ChannelData
import com.callara.vlive.bean.XyzChannel
import com.callara.vlive.bean.XyzUrl
import com.callara.vlive.bean.settings.BaseSetting
import com.callara.vlive.contract.ILivePlayer
import com.callara.vlive.model.LivePlayerModel
import com.xyz.module.auth.entity.LoginResult
import io.reactivex.Flowable
import io.reactivex.exceptions.CompositeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException
import java.lang.reflect.Proxy

/**
 * Channel loading, favourites and load errors, through LivePlayerPresenter as the main screen
 * drives it (its onBackPressed is the "load channels" call).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ChannelLoadingTest {
    @Before
    fun startTheApp() {
        // Runs the content providers and App.onCreate before each test.
        startApp()
    }

    private val context = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<Pair<String, List<Any?>>>()
    /**
     * The raw id the screen reports as its intent extra; 0 unless a test sets it.
     */
    private var channelExtra = 0
    private val container = FrameLayout(context)

    /** The screen: records each call; the intent extras are [channelExtra] and no category. */
    private val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ILivePlayer.IView::class.java)) { _, m, args ->
        calls.add(m.name to (args?.toList() ?: emptyList()))
        when (m.name) {
            "getPlayerContainer", "getView" -> container
            "getPlaybackState" -> channelExtra
            "getCategory" -> 0
            "isInFullScreen" -> false
            else -> null
        }
    } as ILivePlayer.IView

    /**
     * A number of 0 is treated as none, so the presenter assigns one; tvNo defaults to the raw id
     * as text and decides which channels share a number.
     */
    private fun channel(rawId: Int, name: String, no: Int = 0, tvNo: String = "$rawId") = XyzChannel().apply {
        this.rawId = rawId
        this.name = name
        logicalChannelNum = no
        this.tvNo = tvNo
        type = XyzChannel.TYPE_EZ_CHANNEL
        urls = mutableListOf(XyzUrl(XyzUrl.TYPE_EZ_LIVE, "http://127.0.0.1/$rawId.m3u8"))
    }

    /** Cached categories and channels only; the network side has nothing new. */
    private class CachedModel(val channels: Map<ChannelCategory, List<XyzChannel>>, val fail: Throwable? = null) : ILivePlayer.IModel {
        val liked = mutableSetOf<Int>()
        /**
         * With a failure given, categories fail with it; otherwise they come in map order, which
         * linkedMapOf keeps as written.
         */
        override fun fetchCategories(): Flowable<List<ChannelCategory>> =
            fail?.let { Flowable.error<List<ChannelCategory>>(it) } ?: Flowable.just(channels.keys.toList())
        override fun setCategories(categories: List<ChannelCategory>) {}
        override fun observeCategories(): Flowable<List<ChannelCategory>> = Flowable.empty()
        override fun observeChannels(category: ChannelCategory): Flowable<List<XyzChannel>> = Flowable.just(emptyList())
        override fun fetchChannels(category: ChannelCategory): Flowable<List<XyzChannel>> =
            Flowable.just(channels[category]!!.onEach { it.channelCategory = category })
        override fun setCategoryChannels(category: ChannelCategory, channels: List<XyzChannel>) {}
        override fun selectCategory(category: ChannelCategory) {}
        override fun isCategoryExpanded(category: ChannelCategory) = false
        override fun isPlayable(channel: XyzChannel) = liked.remove(channel.rawId)
        override fun isFavorite(channel: XyzChannel) = channel.rawId in liked
        override fun isBlocked(channel: XyzChannel) = liked.add(channel.rawId)
        override fun setCurrentChannel(channel: XyzChannel?) {}
        override fun getCurrentChannel(): XyzChannel? = null
        override fun getSelectedIndex() = 0
        override fun applySetting(setting: BaseSetting) {}
        override fun getSettings(): List<BaseSetting> = emptyList()
        override fun reset() {}
        override fun release() {}
    }

    private fun category(id: Int, name: String) = ChannelCategory().apply {
        this.id = id
        this.name = "[{'locale': 'en', 'str': '$name'}]"
        typeCode = "t$id"
    }

    /**
     * Polls up to 200 times with 10 ms sleeps; if neither playChannel nor showError was recorded
     * the presenter is returned anyway, and a later arg() call then fails.
     */
    private fun load(model: ILivePlayer.IModel): LivePlayerPresenter {
        val presenter = LivePlayerPresenter(context, view, model)
        presenter.onBackPressed()
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (calls.any { it.first == "playChannel" || it.first == "showError" }) return presenter
            Thread.sleep(10)
        }
        return presenter
    }

    /**
     * The arguments of the most recent call by that name; throws if there was none.
     */
    private fun arg(name: String) = calls.last { it.first == name }.second

    @Test
    fun loadsCachedChannelsNumbersThemAndPlaysTheChannelFromTheIntent() {
        val news = category(1, "News")
        val sport = category(2, "Sport")
        val a = channel(11, "A", no = 2)
        val b = channel(12, "B")
        // Same tvNo as b, so it shares b's number although its raw id differs.
        val bAgain = channel(13, "B2", tvNo = "12")
        val c = channel(14, "C")
        val model = CachedModel(linkedMapOf(news to listOf(a, b), sport to listOf(bAgain, c)))
        // C is in the liked set read by isFavorite, so the favourites category holds only C.
        model.liked.add(14)
        // The intent names raw id 14, which is C.
        channelExtra = 14

        load(model)

        val data = arg("showPlayerData")[0] as ChannelData
        // logical number 2 is kept, the others take the lowest free numbers; one tvNo, one number
        assertEquals(listOf(2, 1, 1, 3), listOf(a, b, bAgain, c).map { it.channelNo })
        // favourites first, then ALL (by number), then the categories
        assertEquals(listOf(ChannelCategory.LIKE, ChannelCategory.ALL, news, sport), data.categories)
        assertEquals(listOf("C"), data.categories[0].xyzChannelList.map { it.name })
        // Numbers 1, 1, 2, 3; the two channels numbered 1 stay in the order they were loaded.
        assertEquals(listOf("B", "B2", "A", "C"), data.categories[1].xyzChannelList.map { it.name })
        // the channel named by the intent is played
        assertEquals(14, (arg("playChannel")[0] as XyzChannel).rawId)
        // the screen is told the channel it switched to, and nothing is added to favourites
        assertEquals(c, arg("onChannelLongPress")[0])
        assertFalse(calls.any { it.first == "onChannelSelected" })
        assertTrue(PlayManager.isCurrentChannel(c))
    }

    @Test
    fun favouritesAreAddedAndRemovedThroughThePlayManager() {
        val a = channel(11, "A")
        // The real model, whose favourites are kept in preferences.
        val model = LivePlayerModel(context, NoLogin)
        // The presenter is the worker PlayManager forwards its channel calls to.
        PlayManager.attach(LivePlayerPresenter(context, view, model), container)

        // stopChannel is the call that adds the channel, and isChannelPlaying is the check that
        // reports it.
        PlayManager.stopChannel(a)
        assertTrue(PlayManager.isChannelPlaying(a))
        assertEquals(a, arg("onChannelSelected")[0])
        // stored, so a new model over the same preferences sees it too
        assertTrue(LivePlayerModel(context, NoLogin).isFavorite(a))

        // clearChannel removes it again, and the screen records onChannelClicked with the channel.
        PlayManager.clearChannel(a)
        assertFalse(PlayManager.isChannelPlaying(a))
        assertEquals(a, arg("onChannelClicked")[0])
    }

    @Test
    fun aNetworkFailureShowsItsMessageAndItsRetryLoadsAgain() {
        // The IOException is only the cause, yet the network message is still chosen.
        load(CachedModel(emptyMap(), RuntimeException(IOException("refused"))))

        val showError = arg("showError")
        assertEquals("Network connection failed, Please try again", (showError[0] as Throwable).message)
        calls.clear()
        @Suppress("UNCHECKED_CAST")
        (showError[1] as () -> Unit).invoke()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(calls.any { it.first == "showLoading" })
    }

    @Test
    fun aNetworkFailureFirstAmongSeveralShowsTheNetworkMessage() {
        // The IOException is the first of the two causes, so its message wins over the second
        // failure.
        load(CachedModel(emptyMap(), CompositeException(IOException("refused"), RuntimeException("second"))))

        assertEquals("Network connection failed, Please try again", (arg("showError")[0] as Throwable).message)
    }

    /**
     * A fixed login result passed where LivePlayerModel takes one, so the model can be built
     * without signing in.
     */
    private object NoLogin : LoginResult {
        override val cmsToken = ""
        override val ezToken = ""
        override val userId = 0
        override val isPermanent = false
        override val expireTime = 0L
        override val expireTimeSec = 0L
        override val productInfoList = emptyList<LoginResult.ProductInfo>()
    }
}
