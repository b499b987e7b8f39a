/*
 * Fetches a parsing page from a configurable service and takes each link that has a target
 * attribute inside its tables as a labeled video. Each link's 302 chain is resolved by hand before
 * it is stored. parseLink builds a list of (label, final URL) pairs and wraps it in a result whose
 * videos derive resolution from the label's pixel count. The hostname verifier and socket factory
 * are lazy fields shared by every redirect request of one instance.
 */
package com.xyz.module.y2extractor

import com.xyz.base.utils.EncodeUtil
import com.xyz.base.utils.L
import com.xyz.base.utils.SysPropUtil
import org.jsoup.Jsoup
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext

class FindYoutubeExtractor : Extractor() {
    // Follows 302 redirects by hand; falls back to the given URL when anything fails.
    @Throws(IOException::class)
    private fun resolveRedirects(str: String): String {
        // URL parsing and openConnection run outside runCatching, so a bad href throws IOException
        // out of parseLink, which extract turns into null.
        val url = URL(str)
        val connection = url.openConnection()
        // Any exception inside, such as a ClassCastException for a plain http URL or a network
        // error, falls back to str.
        return kotlin.runCatching {
            (connection as HttpsURLConnection).let { httpsURLConnection ->
                httpsURLConnection.hostnameVerifier = this.hostnameVerifier
                httpsURLConnection.setSSLSocketFactory(this.sslSocketFactory)
                // Automatic redirects are off so that each hop can be logged and resolved by the
                // recursive call below.
                httpsURLConnection.instanceFollowRedirects = false
                arrayOf(
                    "Accept" to "*/*",
                    "Accept-Encoding" to "gzip, deflate, br",
                    "Connection" to "keep-alive",
                    "Host" to url.host,
                    "User-Agent" to System.getProperty("http.agent"),
                ).let { kvs ->
                    kvs.forEach { kv ->
                        if (!httpsURLConnection.requestProperties.containsKey(kv.first)) {
                            httpsURLConnection.setRequestProperty(kv.first, kv.second)
                        }
                    }
                }
                httpsURLConnection.connect()
                L.log("Response Code >>> ${httpsURLConnection.responseCode}")
                // Only 302 is followed; any other code, including 301 or 307, ends the chain at
                // the current URL.
                if (httpsURLConnection.responseCode == HttpsURLConnection.HTTP_MOVED_TEMP) {
                    // Takes the first value of a Location header, matched case-insensitively; the
                    // status line's null key compares false, and no such header gives null.
                    val result: String? = run {
                        val headers = httpsURLConnection.headerFields
                        headers.entries.forEach {
                            if (it.key.equals("Location", ignoreCase = true)) {
                                return@run it.value?.firstOrNull()
                            }
                        }
                        return@run null
                    }
                    if (result != null) {
                        // Recurses per hop until a non-302 response or a failure; each level
                        // disconnects its own connection.
                        resolveRedirects(result)
                    } else {
                        str
                    }
                } else {
                    str
                }
            }
        }.getOrDefault(str).also {
            (connection as? HttpURLConnection)?.disconnect()
            if (str != it) {
                L.log("Redirect >>> $str -> $it")
            }
        }
    }

    override fun getName(): String = "FindYoutube"

    @Throws(IOException::class)
    override fun parseLink(youtubeLink: String): ExtractResult {
        // Holds (link text, resolved URL) pairs in document order.
        val list = mutableListOf<Pair<String, String>>()

        // The base URL comes from a system property with a default, and the link is Base64-encoded
        // into the url query. Each matching anchor costs one sequential redirect lookup.
        Jsoup.connect("${SysPropUtil.getProperty("persist.sys.findyoutube_url", "http://www.findyoutube.com/parse.php")}?url=${EncodeUtil.base64Encode(youtubeLink)}")
            .get()
            .let { document ->
                document.getElementsByTag("table").mapNotNull { table ->
                    table.getElementsByTag("a")
                        .filter { it.hasAttr("target") }
                }.flatten().forEach { link ->
                    list += Pair(link.text(), link.attr("href").let { href -> resolveRedirects(str = href) })
                }
            }
        return FindYoutubeExtractResult(list)
    }

    private class FindYoutubeExtractResult(
        private val videoUrls: MutableList<Pair<String, String>>,
    ) : AbstractExtractResult() {
        override fun readVideos(): MutableList<ExtractResult.Video> {
            return videoUrls.map { FindYoutubeVideo(pair = it) }.toMutableList()
        }

        override fun readSubtitles(): List<ExtractResult.Subtitle> {
            return emptyList()
        }

        private class FindYoutubeVideo(
            private val pair: Pair<String, String>,
        ) : ExtractResult.Video {
            override fun getUrl(): String = this.pair.second

            // The label carries "<name>-<width>*<height>"; the pixel count picks the resolution.
            override fun getResolution(): ExtractResult.Video.Resolution {
                // For label x-1280*720 the parts are x and 1280*720, giving 921600 pixels, which
                // equals HD_SIZE and maps to _720P. A missing dash or star, or a part that is not
                // a number, throws and yields UNKNOWN; a negative product also falls to UNKNOWN.
                return kotlin.runCatching { this.pair.first.split("-").let { labelParts ->
                    labelParts[0] to labelParts[1].split("*").let { sizeParts ->
                        sizeParts[0].toInt() to sizeParts[1].toInt()
                    }
                }.let { (resolution, dimension) ->
                    dimension.let { (width, height) ->
                        when (width * height) {
                            in (FHD_SIZE..Int.MAX_VALUE) -> ExtractResult.Video.Resolution._1080P
                            in (HD_SIZE..<FHD_SIZE) -> ExtractResult.Video.Resolution._720P
                            in (SD_SIZE..<HD_SIZE) -> ExtractResult.Video.Resolution._480P
                            in (LOW_SIZE..<SD_SIZE) -> ExtractResult.Video.Resolution._360P
                            in (0..<LOW_SIZE) -> ExtractResult.Video.Resolution._144P
                            else -> {
                                ExtractResult.Video.Resolution.UNKNOWN
                            }
                        }
                    }
                }
                }.getOrDefault(ExtractResult.Video.Resolution.UNKNOWN)
            }
        }
    }

    private val hostnameVerifier by lazy { HttpsURLConnection.getDefaultHostnameVerifier() }

    /**
     * Null key and trust managers make the context use the default ones.
     */
    private val sslSocketFactory by lazy {
        SSLContext.getInstance("SSL").also {
            it.init(null, null, SecureRandom())
        }.socketFactory
    }

    /**
     * These are pixel-count thresholds, and each bucket includes its lower bound, so 640*360 =
     * 230400 is _360P and 426*240 = 102240 is _144P.
     */
    companion object {
        private const val FHD_SIZE: Int = 1920 * 1080
        private const val HD_SIZE: Int = 1280 * 720
        private const val SD_SIZE: Int = 720 * 480
        private const val LOW_SIZE: Int = 640 * 360
    }
}
