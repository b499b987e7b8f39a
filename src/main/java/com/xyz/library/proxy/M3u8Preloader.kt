/*
 * Warms the local proxy's cache for an HLS stream around a playback position. startPreload queues
 * one job on the instance's own single-thread executor. The job gets the playlist's force-cache
 * proxy URL, downloads and parses the playlist, picks segment indices and resolves their URLs. It
 * then fetches the segments in parallel and blocks until every fetch ends. Jobs run one at a time,
 * and each new start cancels the previous Future, so an older job never overlaps a newer one;
 * progress and failures go to the optional PreloadListener.
 */
package com.xyz.library.proxy

import android.net.Uri
import com.xyz.base.app.rx.RxHelper
import com.xyz.base.app.yesapi.YesApi
import com.xyz.base.utils.L
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import okhttp3.Request
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

/**
 * M3u8 预加载器。
 *
 * 预加载任务在每个实例独立持有的单线程池中执行，
 * 新的 startPreload 会先取消上一次尚未完成的任务。
 *
 * 使用方式：
 *   preloader.setPreloadRange(before, after)
 *   preloader.startPreload(time)
 *   preloader.cancelPreload()
 */
class M3u8Preloader(private val m3u8ProxyUrl: String) {

    /**
     * Created on first use and shared by the playlist and segment requests of every job.
     */
    private val okHttpClient by lazy {
        YesApi.createOkHttpClientBuilder()
            .retryOnConnectionFailure(true)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * 懒初始化的单线程池，每个实例独立持有。
     */
    private val singleExecutor by lazy {
        Executors.newSingleThreadExecutor()
    }

    /**
     * preloadBefore counts segments from the start of the playlist and preloadAfter counts from
     * the segment for the current time; both are read when a job runs, not when it is queued.
     */
    private var preloadBefore = 3
    private var preloadAfter = 2

    private var future: Future<*>? = null

    // --- 回调接口，调用方按需实现 ---
    interface PreloadListener {
        fun onPlaylistLoaded(content: String)
        fun onTsLoaded(tsIndex: Int, tsUrl: String, contentLength: Long)
        fun onTsError(tsIndex: Int, tsUrl: String?, error: Throwable)
        fun onM3u8Error(error: Throwable)
    }

    private var listener: PreloadListener? = null

    fun setPreloadRange(before: Int, after: Int) {
        preloadBefore = before
        preloadAfter = after
    }

    /**
     * 开始预加载（单线程池串行执行），会先取消上一次的预加载任务。
     *
     * @param time 当前播放进度，用于定位要预加载的 ts 索引。
     */
    fun startPreload(time: Long) {
        // cancel(true) drops a job still waiting in the queue and may interrupt one already
        // running.
        future?.cancel(true)
        future = singleExecutor.submit {
            // Null when the proxy server is not running; the job then ends with no request and no
            // callback.
            val forceCacheUrl = M3u8ProxyManager.getForceCacheUrl(m3u8ProxyUrl) ?: return@submit

            try {
                val beginTime = System.currentTimeMillis()
                fetchAndPreload(forceCacheUrl, time, preloadBefore, preloadAfter)

                val cost = System.currentTimeMillis() - beginTime
                L.info("=======================================================================================")
                L.info("Preload completed >>> $m3u8ProxyUrl")
                L.info("Cost >>> $cost ")
                L.info("=======================================================================================")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 取消当前预加载任务。
     */
    fun cancelPreload() {
        future?.cancel(true)
    }

    private fun fetchAndPreload(
        urlExpr: String,
        time: Long,
        preloadBefore: Int,
        preloadAfter: Int
    ) {

        var m3u8Helper: M3u8Helper? = null
        val request = Request.Builder().url(urlExpr).build()
        val call = okHttpClient.newCall(request)

        // Network and parse failures are captured here and reported through onM3u8Error, then
        // handled like an empty body below.
        val invokeEx = kotlin.runCatching {
            m3u8Helper = call.execute().body()?.string()?.let { M3u8Helper(it) }
        }

        // also request error first
        invokeEx.exceptionOrNull()?.let { listener?.onM3u8Error(it) }

        if (m3u8Helper == null) {
            L.warn("m3u8 is null")
            return
        }

        listener?.onPlaylistLoaded(m3u8Helper!!.getContent())


        // Example: preloadBefore 3, preloadAfter 2 and index 10 give 0, 1, 2, 10, 11; with index 1
        // the list is 0, 1, 2, 1, 2, which distinct() cuts to 0, 1, 2.
        val index = m3u8Helper!!.getSegmentIndexForTime(time)

        // preload first segments + current and following segments
        val currentIndexArry = (0 until preloadBefore) + (index until (index + preloadAfter))

        L.debug("Preload ts index >>> "
                + "${currentIndexArry.joinToString()} | "
                + "${(0 until preloadBefore).joinToString()} | "
                + "${(index until (index + preloadAfter)).joinToString()}"
        )

        // 获取 ts 的绝对路径
        val preloadTsInfo: List<Pair<Int, String?>> = currentIndexArry.distinct().map { tsIndex ->
            var tsUrl: String? = m3u8Helper!!.getSegmentUrl(tsIndex)
            tsUrl?.let { url ->
                val srcUri = Uri.parse(url)
                val relative = srcUri.isRelative
                // A relative segment URL only takes the scheme and authority of the playlist URL,
                // which is the loopback proxy address; its own path is kept and not joined with
                // the playlist's directory.
                if (relative) {
                    val m3u8Uri = Uri.parse(urlExpr)
                    val schemeStr: String? = m3u8Uri.scheme
                    val authorityStr: String? = m3u8Uri.authority
                    val yesUri = srcUri.buildUpon()
                        .scheme(schemeStr)
                        .encodedAuthority(authorityStr)
                        .build()
                    tsUrl = yesUri.toString()
                }
            }

            tsIndex to tsUrl
        }

        val preloadedTs = Flowable.fromIterable(preloadTsInfo)
            .flatMap(Function<Pair<Int, String?>, Flowable<Triple<Int, String, okhttp3.Response>>> { (index, tsUrl) ->
                if (tsUrl != null) {
                    // Each request runs in its own Flowable so flatMap can download segments
                    // concurrently; the response is passed on unread and stays open until the
                    // final loop.
                    Flowable.create<Triple<Int, String, okhttp3.Response>>({
                            val request = Request.Builder().url(tsUrl).build()
                            val response = okHttpClient.newCall(request).execute()
                            it.onNext(Triple(index, tsUrl, response))
                            it.onComplete()
                        },
                        BackpressureStrategy.BUFFER
                    )
                        .compose(RxHelper.schedulers(Schedulers.io(), AndroidSchedulers.mainThread()))
                        .onErrorResumeNext(Function {
                            // The failed segment is reported with the decoded src of its URL, null
                            // if there is none, and then dropped so the other downloads still
                            // complete.
                            listener?.onTsError(index, ProxyUrl.getSrcFromUrl(tsUrl), it)
                            Flowable.empty<Triple<Int, String, okhttp3.Response>>()
                        })
                } else {
                    // A missing segment URL is reported to onTsError with its index and skipped.
                    listener?.onTsError(index, null, Exception("ts url can not be null"))
                    Flowable.empty<Triple<Int, String, okhttp3.Response>>()
                }
            })
            .toList()
            .hide()
            .blockingGet()

        // use closes each response after its callback; the segment URL must carry a src parameter,
        // since its decoded value is asserted non-null, and contentLength is -1 when the size is
        // unknown.
        preloadedTs.forEach {
            it.third.use { response ->
                val body = response.body()!!
                listener?.onTsLoaded(it.first, ProxyUrl.getSrcFromUrl(it.second)!!, body.contentLength())
            }
        }
    }
}
