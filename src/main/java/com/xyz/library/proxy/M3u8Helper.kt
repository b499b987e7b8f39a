/*
 * Rewrites and queries HLS playlist text for a local NanoHTTPD proxy. buildCacheM3u8 prefixes each
 * segment line with a proxy filename. buildResponseM3u8 reads those "filename,segment" pairs back
 * and turns them into proxy paths using the session's source URL and strategy, so it expects text
 * already passed through the first builder. An instance splits one playlist into lines once and
 * answers segment lookups by index or by playback time.
 */
package com.xyz.library.proxy

import android.net.Uri
import com.xyz.base.utils.L
import fi.iki.elonen.NanoHTTPD

class M3u8Helper(private val m3u8: String) {
    private val lines: MutableList<String>

    companion object {
        // Prefixes every segment line with its proxy filename: "filename,segment"
        fun buildCacheM3u8(m3u8: String): String {
            val start = System.currentTimeMillis()
            val construct = m3u8.split("\n").joinToString("\n") { line ->
                if (isSegmentLine(line)) {
                    ProxyUrl.buildFilename(line, ProxyUrl.Type.TS).plus(",").plus(line)
                } else {
                    line
                }
            }
            L.v("Re build m3u8 1 cost >>> ${System.currentTimeMillis() - start}")
            return construct

        }

        // Turns "filename,segment" lines into proxy paths; relative segments are resolved against the source URL
        fun buildResponseM3u8(m3u8: String, session: NanoHTTPD.IHTTPSession): String {
            val start = System.currentTimeMillis()
            val uri = Uri.parse(ProxyUrl.getSrcFromSession(session))
            val pathSegments = uri.pathSegments
            // Drops the playlist's own file name to keep its directory, e.g. /a/b/index.m3u8 gives
            // "a/b".
            val endPart = pathSegments.toMutableList().apply { remove(last()) }.joinToString("/")
            val srcPath = "${uri.scheme}://${uri.authority}"
            val strategy =
                ProxyUrl.getStrategyFromSession(session)
            val construct = m3u8.split("\n").joinToString("\n") { line ->
                if (isSegmentLine(line)) {
                    val pair = line.split(",")
                    // A line without exactly one comma, such as an untagged segment, passes
                    // through unchanged.
                    if (pair.size == 2) {
                        val filename = pair[0]
                        var src = pair[1]
                        if (!src.startsWith("http")) src = "$srcPath/$endPart/$src"
                        ProxyUrl.buildProxyPath(filename, src, ProxyUrl.Type.TS, strategy)
                    } else {
                        line
                    }
                } else {
                    line
                }
            }
            L.v("Re build m3u8 2 cost >>> ${System.currentTimeMillis() - start}")
            return construct
        }

        fun isExtInfLine(line: String): Boolean {
            return line.startsWith("#EXTINF")
        }

        fun isSegmentLine(ts: String): Boolean {
            // Any non-blank line not starting with '#' counts as a segment, so tags and comments
            // are skipped.
            return ts.isNotBlank() && ts[0] != '#'
        }
    }

    init {
        lines = m3u8.split("\n").toMutableList()
    }

    fun getContent(): String {
        return m3u8
    }

    fun getSegmentUrl(index: Int): String? {
        // This bound counts all lines, not segments, so an index past the last segment still
        // reaches the final null.
        if (index < 0 || index > lines.size) return null
        var tempIndex = 0
        lines.forEach { line ->
            if (isSegmentLine(line)) {
                // This return exits getSegmentUrl itself, not just the forEach lambda.
                if (tempIndex == index) return line
                tempIndex++
            }
        }
        return null
    }

    /**
     * Adds up EXTINF durations in milliseconds and stops at the first segment whose running end
     * passes time. With durations 4.0 and 6.0, time 5000 gives index 1. A time past the total
     * gives the last index, and a playlist without EXTINF gives -1.
     */
    fun getSegmentIndexForTime(time: Long): Int {
        var index = -1
        var duration = 0L
        for (line in lines) {
            if (isExtInfLine(line)) {
                index++
                duration += (line.substringAfter(":").substringBefore(",").trim().toFloat()
                    .times(1000L)).toLong()
                if (time < duration) break
            }
        }
        return index
    }

}
