package com.xyz.library.proxy

import android.net.Uri
import android.util.Base64
import com.xyz.base.utils.EncodeUtil
import fi.iki.elonen.NanoHTTPD

object ProxyUrl {
    /**
     * 策略
     */
    enum class Strategy {
        NETWORK_ONLY,
        CACHE_NETWORK,
        CACHE_FORCE,
        CACHE_ONLY
    }

    enum class Type(val extension: String) {
        M3U8("m3u8"),
        TS("ts"),
        UNKNOWN("unknown")
    }

    interface FilenameBuilder {
        /**
         * 通过 url 和 type 构建缓存文件名，后缀由 [buildProxyPath] 追加
         */
        fun buildFilename(url: String, type: Type): String

        object Default : FilenameBuilder {
            override fun buildFilename(url: String, type: Type): String {
                val uri = Uri.parse(url)
                var f = (uri.path ?: url) + (uri.query ?: "")
                // For M3U8 only the path is hashed, so "/a/index.m3u8?x=1" and
                // "/a/index.m3u8" share one cache name. Other types hash the path plus the query.
                if (type == Type.M3U8) {
                    uri.path?.also { f = it }
                }
                return EncodeUtil.md5Encode32(f)
            }
        }
    }

    private var filenameBuilder: FilenameBuilder = FilenameBuilder.Default

    fun setFilenameBuilder(filenameBuilder: FilenameBuilder) {
        ProxyUrl.filenameBuilder = filenameBuilder
    }

    /**
     * 使用当前的 [FilenameBuilder] 构建文件名，type 为 null 时按 [Type.UNKNOWN] 处理
     */
    fun buildFilename(url: String, type: Type?): String {
        return filenameBuilder.buildFilename(url, type ?: Type.UNKNOWN)
    }

    /**
     * @param absoluteSrcUrl  无需编码，内部会对 src 字段编码
     */
    fun buildProxyUrl(port: Int, absoluteSrcUrl: String, type: Type, strategy: Strategy): String {
        // The cache name always follows the M3U8 rule, so the query is left out of the hash even
        // for TS; only the extension and the type parameter follow the given type.
        val filename = buildFilename(absoluteSrcUrl, Type.M3U8)
        return "http://127.0.0.1:$port/" + buildProxyPath(filename, absoluteSrcUrl, type, strategy)
    }

    /**
     * @return 内部会对 src 字段编码
     */
    fun buildProxyPath(filename: String, absoluteSrcUrl: String, type: Type, strategy: Strategy): String {
        return "$filename.${type.extension}" +
                "?src=${encodeSrc(absoluteSrcUrl)}" +
                "&type=${type.name}" +
                "&strategy=${strategy.name}"
    }

    /**
     * @param request 无需编码，方法内部会编码后再返回
     */
    private fun encodeSrc(request: String): String {
        // Base64 output can contain +, / and =, so it is URL-encoded as well; this keeps = out of
        // the raw query, which getQueryParam depends on.
        return EncodeUtil.urlEncode(Base64.encodeToString(request.toByteArray(), Base64.NO_WRAP))
    }

    fun getSrcFromSession(session: NanoHTTPD.IHTTPSession): String? {
        // NanoHTTPD parms are already URL-decoded, so only Base64 is undone here; getSrcFromUrl
        // applies Uri.decode first.
        return session.parms["src"]?.decode()
    }

    fun getSrcFromUrl(proxyUrl: String): String? {
        return getQueryParam(proxyUrl, "src")?.let { Uri.decode(it) }?.decode()
    }

    private fun getQueryParam(url: String, key: String): String? {
        val hasParam = url.split("?")
        // A URL with no question mark, or with more than one, yields null, and a pair only matches
        // when it splits into exactly one key and one value.
        if (hasParam.size != 2) return null
        return hasParam[1]
            .split("&")
            .firstNotNullOfOrNull {
                val keyValue = it.split("=")
                if (keyValue.size == 2 && keyValue[0] == key) keyValue[1] else null
            }
    }

    fun getTypeFromSession(session: NanoHTTPD.IHTTPSession): Type {
        // A missing parameter gives UNKNOWN, but an unrecognised name makes valueOf throw
        // IllegalArgumentException; the strategy lookup below works the same way.
        return session.parms["type"]?.let { Type.valueOf(it) } ?: Type.UNKNOWN
    }

    fun getStrategyFromSession(session: NanoHTTPD.IHTTPSession): Strategy {
        return session.parms["strategy"]?.let { Strategy.valueOf(it) } ?: Strategy.NETWORK_ONLY
    }

    /** 拿不到返回 null */
    fun getFilenameFromSession(session: NanoHTTPD.IHTTPSession): String? {
        var filename = session.uri.extractFileName().let {
            if (it.isBlank()) return null else it
        }
        // Example: /abc.m3u8?src=x gives abc.m3u8, and cutting from the last dot leaves abc; a
        // name without a dot is returned unchanged.
        val i = filename.lastIndexOf('.')
        if (i >= 0) {
            filename = filename.substring(0, i)
        }
        return filename
    }

    /**
     * 取 "?" 之前的部分中最后一个 "/" 之后的内容
     */
    private fun String.extractFileName(): String {
        val path = this.split("?")[0]

        var start = path.lastIndexOf('/') + 1
        val end = path.length
        if (end < start) return ""

        val filename = this.substring(start, end)
        return filename
    }

    private fun String.decode(): String {
        return EncodeUtil.base64Decode(this)
    }
}
