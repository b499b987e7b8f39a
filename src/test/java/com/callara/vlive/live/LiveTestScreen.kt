package com.callara.vlive.live

import android.content.Context
import android.media.MediaPlayer
import android.os.Looper
import android.widget.FrameLayout
import com.callara.vlive.contract.ILivePlayer
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * The player screen as the live types see it: a player container, every other call recorded.
 * [players] are the platform players created since, which play the streams.
 */
class LiveTestScreen(context: Context) {
    val container = FrameLayout(context)
    private val calls = mutableListOf<Pair<String, List<Any?>>>()
    val players = mutableListOf<ShadowMediaPlayer>()

    val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ILivePlayer.IView::class.java)) { proxy, m, args ->
        calls += m.name to (args?.toList() ?: emptyList())
        when (m.name) {
            "getPlayerContainer", "getView" -> container
            "isInFullScreen" -> true
            "hashCode" -> System.identityHashCode(proxy)
            "equals" -> proxy === args!![0]
            "toString" -> "LiveTestScreen"
            else -> when (m.returnType) {
                java.lang.Boolean.TYPE -> false
                Integer.TYPE -> 0
                java.lang.Long.TYPE -> 0L
                else -> null
            }
        }
    } as ILivePlayer.IView

    init {
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> players += shadow }
        // the URL lookups run at once on the main thread; close() puts the io threads back
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
    }

    fun close() = RxJavaPlugins.reset()

    fun called(name: String) = calls.filter { it.first == name }.map { it.second }

    /** Runs [millis] of main-thread time. */
    fun idle(millis: Long = 100) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /** The stream each platform player was given, in order. */
    val dataSources: List<DataSource?>
        get() = players.map { it.dataSource }

    companion object {
        fun source(url: String): DataSource = DataSource.toDataSource(url)

        /** A stream that the platform player accepts; by default it never finishes preparing. */
        fun addStream(url: String, preparationDelay: Int = -1) {
            ShadowMediaPlayer.addMediaInfo(source(url), ShadowMediaPlayer.MediaInfo(100_000, preparationDelay))
        }
    }
}
