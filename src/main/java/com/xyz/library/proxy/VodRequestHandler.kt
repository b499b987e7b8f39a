/*
 * Serves video requests from the local HTTP server, either from a disk cache or by redirecting the
 * player to the source URL. handle reads the type, source, filename and strategy from the session
 * and sends the request to one of four strategies. Each strategy combines readFromCache,
 * redirectToUrl and notFoundResponse in its own order. CACHE_FORCE also downloads a missing entry
 * through the shared OkHttp client, stores it under its filename and then serves it from the
 * cache. Only that strategy holds a per-filename lock, so two requests for the same file cannot
 * download it at once.
 */
package com.xyz.library.proxy

import android.content.Context
import com.jakewharton.disklrucache.DiskLruCache
import com.xyz.base.utils.L
import com.xyz.base.utils.PackageUtils
import com.xyz.base.app.yesapi.YesApi
import com.xyz.lib.server.LocalServer
import fi.iki.elonen.NanoHTTPD
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

class VodRequestHandler(context: Context) : LocalServer.RequestHandler {

    /**
     * If a plain file already has the directory's name, it is deleted so the cache directory can
     * be created in its place.
     */
    private val proxyDir = File(context.getExternalFilesDir(null), ".proxy").apply {
        if (!exists()) mkdirs()
        else if (!isDirectory) {
            delete()
            mkdirs()
        }
    }

    /**
     * The app version code is passed as the cache version, so DiskLruCache throws away existing
     * entries after the app's version changes. The value count of 1 means each entry has a single
     * stream, read and written at index 0.
     */
    private val diskCache = DiskLruCache.open(
        proxyDir,
        PackageUtils.getVersionCode(context, context.packageName).toInt(),
        1,
        100 * 1024 * 1024 * 1024L // 100GB
    )

    /**
     * The lazy holder builds the client only on first use, when a CACHE_FORCE download needs it.
     */
    private val okHttpClientLazy = lazy {
        YesApi.createOkHttpClientBuilder()
            .retryOnConnectionFailure(true)
            .build()
    }

    private val mOkHttpClient: OkHttpClient by okHttpClientLazy

    private fun notFoundResponse(): NanoHTTPD.Response {
        val response = NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.NOT_FOUND,
            "text/plain",
            ""
        )
        L.warn("Response 404")
        return response
    }

    /**
     * Returns null when the session carries no source URL. Otherwise it answers 302 with a
     * Location header so the player fetches the source itself.
     */
    private fun redirectToUrl(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response? {
        val src = ProxyUrl.getSrcFromSession(session) ?: return null
        return NanoHTTPD.newFixedLengthResponse(
            NanoHTTPD.Response.Status.FOUND,
            "text/plain",
            ""
        ).apply {
            addHeader("location", src)
        }.also {
            L.warn("Redirect to >>> $src")
        }
    }

    /**
     * Returns null if the source, the filename or the cache entry is missing, so callers can fall
     * back to something else.
     */
    private fun readFromCache(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response? {
        val src = ProxyUrl.getSrcFromSession(session) ?: return null
        val filename = ProxyUrl.getFilenameFromSession(session) ?: return null
        val type = ProxyUrl.getTypeFromSession(session)
        val snapshot = diskCache[filename] ?: run {
            return null
        }
        val timeStart = System.currentTimeMillis()
        val timeConsumed = System.currentTimeMillis() - timeStart
        val data = snapshot.getInputStream(0)
        L.debug("Response by local >>> $src -> $filename")
        // A cached playlist is rewritten again for each request using the session, while segment
        // data is streamed unchanged.
        return if (type == ProxyUrl.Type.M3U8) {
            NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK,
                "application/x-mpegURL",
                M3u8Helper.buildResponseM3u8(data.bufferedReader().use { it.readText() }, session)
            )
        } else {
            NanoHTTPD.newFixedLengthResponse(
                NanoHTTPD.Response.Status.OK,
                "video/MP2T",
                data,
                data.available().toLong()
            )
        }
    }

    /**
     * Cache first, with a redirect to the source as the fallback.
     */
    private fun handleCacheNetwork(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response? {
        val localResponse = readFromCache(session)
        return localResponse ?: redirectToUrl(session)
    }

    /**
     * Never touches the network: a cache miss becomes a 404.
     */
    private fun handleCacheOnly(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response? {
        val localResponse = readFromCache(session)
        return localResponse ?: notFoundResponse()
    }

    private fun handleNetworkOnly(
        session: NanoHTTPD.IHTTPSession
    ): NanoHTTPD.Response? {
        return redirectToUrl(session)
    }

    /**
     * The caller owns the returned body stream. The result is null if every attempt fails or an
     * exception is thrown.
     */
    private fun openNetworkStream(
        url: String,
        headers: Map<String, String>
    ): InputStream? {

        // The incoming "host" header names the local server, so it is dropped and OkHttp sets the
        // host from the URL.
        val request = Request.Builder()
            .url(url)
            .headers(
                Headers.of(
                    headers
                        .filterKeys { it != "host" }
                )
            )
            .get()
            .build()

        // Retries only on unsuccessful responses; an exception ends the attempt.
        var retryTimes = 0
        // The post-increment runs the loop for retryTimes 0, 1 and 2, which makes at most three
        // requests.
        while (retryTimes++ < 3) {
            try {
                val response = mOkHttpClient.newCall(request).execute()

                if (!response.isSuccessful) {
                    response.close()
                    continue
                }

                return response.body()?.byteStream()
            } catch (ignore: Exception) {
                return null
            }
        }

        return null
    }

    /**
     * A cache hit is returned at once. Only a miss leads to a download.
     */
    private fun handleCacheForce(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response? {
        readFromCache(session)?.let { return it }
        return handleCacheForceInternal(session)
    }

    /**
     * Downloads the source, stores it under filename and serves the stored copy. On any failure it
     * redirects to the source instead.
     */
    private fun handleCacheForceInternal(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response? {
        val src = ProxyUrl.getSrcFromSession(session) ?: return null
        val filename = ProxyUrl.getFilenameFromSession(session) ?: return null
        val type = ProxyUrl.getTypeFromSession(session)
        val headers = session.headers

        val stream = openNetworkStream(src, headers)

        if (stream != null) {

            val editor = diskCache.edit(
                filename
            )
            val outputStream = editor.newOutputStream(0)

            try {
                when (type) {
                    ProxyUrl.Type.M3U8 -> {
                        // The whole playlist is read into memory and rewritten before it is
                        // stored. readFromCache rewrites it again for each response.
                        val content = stream.readBytes().toString(Charsets.UTF_8)
                        val rewrite = M3u8Helper.buildCacheM3u8(content)
                        outputStream.write(rewrite.toByteArray(Charsets.UTF_8))
                    }

                    else -> {
                        // Segments are copied in 8 KiB chunks without being loaded whole.
                        val buffer = ByteArray(8192)
                        var bytes = stream.read(buffer)
                        while (bytes != -1) {
                            outputStream.write(buffer, 0, bytes)
                            bytes = stream.read(buffer)
                        }
                    }
                }

                // Once committed, the entry is visible to readFromCache. Calling handleCacheForce
                // again serves it from the cache while this thread still holds the same lock.
                editor.commit()
                return handleCacheForce(session)
            } catch (exp: Exception) {
                exp.printStackTrace()
                L.error("Failure writing to local >>> $exp")
                runCatching { editor.abort() }
            } finally {
                outputStream.flush()
                outputStream.close()
            }

            return redirectToUrl(session)
        } else {
            return redirectToUrl(session)
        }
    }

    /**
     * One lock object per filename, created on first request and kept for the handler's lifetime.
     */
    private val fileLocks = ConcurrentHashMap<String, Any>()

    override fun handle(session: NanoHTTPD.IHTTPSession): NanoHTTPD.Response? {
        return try {
            val type = ProxyUrl.getTypeFromSession(session)
            val src = ProxyUrl.getSrcFromSession(session)
            val filename = ProxyUrl.getFilenameFromSession(session)
            val strategy = ProxyUrl.getStrategyFromSession(session)

            // A null filename makes the !! throw, so the handler itself becomes the lock and all
            // such requests are serialized.
            val lock = runCatching {
                fileLocks.getOrPut(filename!!) { Any() }
            }.getOrNull() ?: this

            L.info("----------------------------------------------------------------------------")
            L.info("       src: $src")
            L.info("  filename: $filename")
            L.info("      type: $type")
            L.info("  strategy: $strategy")
            L.info("      lock: $lock")
            L.info("----------------------------------------------------------------------------")

            // An UNKNOWN type and any exception thrown by a strategy both produce null instead of
            // a response.
            if (type == ProxyUrl.Type.UNKNOWN) {
                null
            } else {
                val strategy = ProxyUrl.getStrategyFromSession(session)
                when (strategy) {
                    ProxyUrl.Strategy.NETWORK_ONLY -> handleNetworkOnly(session)
                    ProxyUrl.Strategy.CACHE_ONLY -> handleCacheOnly(session)
                    ProxyUrl.Strategy.CACHE_NETWORK -> handleCacheNetwork(session)
                    // Only CACHE_FORCE writes to the cache, so it alone is synchronized. A second
                    // request for the same file waits here, then finds the committed entry.
                    ProxyUrl.Strategy.CACHE_FORCE -> synchronized(lock) { handleCacheForce(session) }
                }
            }
        } catch (exp: Exception) {
            exp.printStackTrace()
            null
        }
    }
}
