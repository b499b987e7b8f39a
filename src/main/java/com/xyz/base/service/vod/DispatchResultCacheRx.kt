/*
 * Turns a source url into a list of candidate playback urls, one per dispatch host or domain, and
 * reuses each url's dispatch result until its token expires. rxDispatchResult looks up tokenCache
 * by the url. A fresh entry is replayed; otherwise requestDispatch asks LiveService, and its
 * doOnNext stores the new result in tokenCache, so the cache only fills when the returned Flowable
 * is subscribed. Results with a non-success code become errors, and successful results are
 * expanded into rewritten urls.
 */
package com.xyz.base.service.vod

import android.content.Context
import android.net.Uri
import com.xyz.base.service.ServiceProvider
import com.xyz.base.service.auth.api.ServerTimeHolder
import com.xyz.base.service.live.api.LiveService
import com.xyz.base.service.live.bean.DispatchBean
import com.xyz.base.service.svc.BadResponseException
import com.xyz.base.service.svc.RESULT
import com.xyz.base.utils.DeviceUtil
import com.xyz.base.utils.L
import com.xyz.base.utils.isIpAddress
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.ConcurrentHashMap

object DispatchResultCacheRx {
    /**
     * Keyed by the source url and written only in requestDispatch's doOnNext, so a newer result
     * for the same url replaces the older one.
     */
    private val tokenCache = ConcurrentHashMap<String, TokenFlowable>()
    private var disposables = CompositeDisposable()
    private val liveServiceLazy = lazy { ServiceProvider.getLiveService() }
    private val liveService: LiveService by liveServiceLazy


    fun init(context: Context) {
    }

    // Not a Flowable subclass: the kapt stub generator fails on Kotlin subclasses of Flowable
    class TokenFlowable(private val result: RESULT<DispatchBean>) {

        fun toFlowable(): Flowable<RESULT<DispatchBean>> = Flowable.just(result)

        fun isExpired(): Boolean {
            // Any failure while reading the url or the time, such as a missing result, counts as
            // expired so the caller refetches.
            val isExpired = try {
                isExpiredAt(result.result.url, ServerTimeHolder.getServerTimeSeconds())
            } catch (e: Exception) {
                true
            }
            val message = "TokenFlowable[${this}] is expired >>> $isExpired"
            if (isExpired) {
                L.w(message)
            } else {
                L.i(message)
            }
            return isExpired
        }
    }

    private fun requestDispatch(tag:String): Flowable<RESULT<DispatchBean>> {
        return liveService.getDispatch(tag, DeviceUtil.getDeviceSn())
            .doOnSubscribe {
                L.i("Load final url from >>> Network request, $tag")
            }
            .doOnNext { result ->
                result.result?.hosts?.let { hosts ->
                    val iterator = hosts.iterator()
                    val removed = mutableListOf<DispatchBean.HostsBean>()
                    while (iterator.hasNext()) {
                        // Entries whose hosts value is null or blank are removed before the result
                        // is cached, so later url building never receives an empty host.
                        val host = iterator.next().takeIf { it.hosts.isNullOrBlank() } ?: continue
                        iterator.remove()
                        removed.add(host)
                    }
                }
                tokenCache[tag] = TokenFlowable(result)
                L.d("Update source >>> $tag -> ${result.displayStr()}")
            }
    }

    fun rxDispatchResult(url: String): Flowable<List<String>> {
        val tag: String = url
        val cache: Flowable<RESULT<DispatchBean>> = try {
            val tokenFlowable = tokenCache.get(tag)
            // A cached entry is replayed only when it is present and not expired; a missing or
            // expired entry leads to a network request.
            when {
                tokenFlowable != null && tokenFlowable.isExpired() -> {
                    requestDispatch(tag)
                }
                tokenFlowable != null -> {
                    tokenFlowable.toFlowable().doOnSubscribe {
                        L.i("Load final url from >>> TokenHolder, $url")
                    }
                }
                else -> {
                    requestDispatch(tag)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            requestDispatch(tag)
        }
        // If the cached or network stream is empty or fails, it is retried once with a new
        // dispatch request, and errors from that retry pass through.
        return cache.switchIfEmpty(requestDispatch(tag)).onErrorResumeNext(requestDispatch(tag))
            .flatMap {
                // Only code N000000 counts as success; any other code becomes a
                // BadResponseException carrying the code and msg.
                if (it.code != "N000000") {
                    Flowable.error(BadResponseException(it.code, it.msg))
                } else {
                    L.i("Get final url >>> $url -> ${it.displayStr()} ")
                    Flowable.just(it)
                }
            }
            .map {
                val uri = Uri.parse(it.result.url)
                val uriBuilder = uri.buildUpon()
                val port = uri.port
                it.result.hosts.map { it.hosts }.plus(it.result.domain.map { it.domain }).distinct().map { host ->
                    uriBuilder.encodedAuthority(if (port == -1) host else "$host:$port").scheme(if (isIpAddress(host)) "http" else "https").build().toString()
                }
            }
    }

    private fun RESULT<DispatchBean>.displayStr(): String {
        val domainsAndHosts = result.hosts.joinToString { it.hosts }
        return "$domainsAndHosts | ${result.url}"
    }

    // The "token" query parameter holds "key=value" pairs joined by "~"; the url counts as
    // expired once the "exp" time lies before the given time.
    private fun isExpiredAt(url: String, seconds: Long?): Boolean {
        // Without a server time the url is treated as expired.
        seconds ?: return true
        // With no token parameter the url is never treated as expired, and a missing or
        // non-numeric exp becomes 0.
        val timeRange = Uri.parse(url)?.getQueryParameter("token")?.let {
            it.split("~")
                .map { it.split("=") }
                .filter { it.size == 2 }
                .mapNotNull { o -> o[1].toLongOrNull()?.let { o[0] to it } }
                .toMap()
                .let { (it["st"] ?: 0L)..(it["exp"] ?: 0L) }
        } ?: return false
        // Only the range's end, exp, is compared. With exp 100 and time 200 the url is expired;
        // with exp 300, or with exp 0, it is not.
        return timeRange.last in 1 until seconds
    }
}
