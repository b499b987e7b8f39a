/*
 * Retries a failed OkHttp call, taking the retry budget from the "Yes-Retry" request header or,
 * failing that, from maxRetries. On each failure it logs, waits retryDelayMillis unless on the
 * main thread, then recurses with a copy of the request whose URL carries a random query
 * parameter. A per-thread holder keeps the URL of the first failure, so each retry adds its
 * parameter to that URL instead of piling parameters up. The holder is cleared on success and
 * before the error is rethrown.
 */
package com.xyz.base.app.yesapi

import android.os.Looper
import com.xyz.base.utils.L
import java.util.Random
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * 自定义请求重试拦截器
 */
class RetryableInterceptor(private val maxRetries: Int = 0, private val retryDelayMillis: Long = 3000L) :
    Interceptor {
    /**
     * Holds the base URL of the current thread's retry sequence. It is set on the first failure
     * and removed when a call succeeds or the error is rethrown.
     */
    private val urlHolder = ThreadLocal<HttpUrl?>()

    /**
     * Recursive: retry is the number of attempts still allowed after this one. For example,
     * retry=2 makes up to three calls, and then the last exception is rethrown.
     */
    private fun retryRequest(chain: Interceptor.Chain, request: Request, retry: Int): Response {
        try {
            val r = chain.proceed(request)
            urlHolder.remove()
            return r
        } catch (e: Throwable) {
            var url = urlHolder.get()
            // Only the first failure records a URL. Later retries build from it, so each retried
            // request carries a single random parameter.
            if (url == null) {
                urlHolder.set(request.url())
                url = urlHolder.get()
            }
            L.v("[Thread:${Thread.currentThread().id.toInt()}]>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
            L.v("[Thread:${Thread.currentThread().id.toInt()}]网络请求错误")
            L.v("[Thread:${Thread.currentThread().id.toInt()}]Ex: ${e}")
            L.v("[Thread:${Thread.currentThread().id.toInt()}]Url: ${request.url()}")
            L.w("[Thread:${Thread.currentThread().id.toInt()}]剩余重试次数: %d", retry)
            // A budget of zero or below rethrows the original exception without retrying.
            if (retry <= 0) {
                L.v("[Thread:${Thread.currentThread().id.toInt()}]放弃治疗了")
                L.v("[Thread:${Thread.currentThread().id.toInt()}]>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
                urlHolder.remove()
                throw e
            }
            var interrupted = false
            // On the main looper the sleep is skipped, so the retry runs at once.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                L.v("[Thread:${Thread.currentThread().id.toInt()}]${retryDelayMillis / 1000}s 后重试")
                try {
                    Thread.sleep(retryDelayMillis)
                } catch (ie: InterruptedException) {
                    L.v("[Thread:${Thread.currentThread().id.toInt()}]线程休眠中断")
                    interrupted = true
                }
            }
            // An interrupted wait ends retrying and rethrows the network error, not the
            // InterruptedException.
            if (interrupted) {
                L.v("[Thread:${Thread.currentThread().id.toInt()}]放弃治疗了")
                L.v("[Thread:${Thread.currentThread().id.toInt()}]>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
                urlHolder.remove()
                throw e
            }
            L.v("[Thread:${Thread.currentThread().id.toInt()}]开始重试")
            L.v("[Thread:${Thread.currentThread().id.toInt()}]>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>")
            val r = Random()
            // 追加随机查询参数，使重试请求的 URL 与失败的请求不同
            val newUrl = url!!.newBuilder().addQueryParameter(r.nextInt().toString(), r.nextInt().toString()).build()
            val newRequest = request.newBuilder().url(newUrl).build()
            return retryRequest(chain, newRequest, retry - 1)
        }
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        // A missing or non-numeric header falls back to maxRetries, which defaults to 0, meaning
        // no retry.
        var retry = chain.request().header("Yes-Retry")?.toIntOrNull() ?: maxRetries
        val request = chain.request()
        return retryRequest(chain, request, retry)
    }

    companion object

}
