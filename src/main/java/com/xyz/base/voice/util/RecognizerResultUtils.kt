package com.xyz.base.voice.util

import com.iflytek.cloud.RecognizerResult
import org.json.JSONObject

/**
 * Joins the pieces of one iFlyTek dictation session. Each result is JSON with its sequence number
 * "sn" and words "ws" -> "cw" -> "w"; pieces are kept by number, so the text is always in order.
 */
object RecognizerResultUtils {

    private val pieces = sortedMapOf<Int, String>()

    @JvmStatic
    fun clearCache() {
        pieces.clear()
    }

    /** Adds the result's words and returns the whole text so far. */
    @JvmStatic
    fun accumulateResult(result: RecognizerResult): String {
        val json = JSONObject(result.resultString)
        val words = json.optJSONArray("ws")
        val text = StringBuilder()
        for (i in 0 until (words?.length() ?: 0)) {
            // The first candidate of each word is the best one.
            text.append(words!!.getJSONObject(i).getJSONArray("cw").getJSONObject(0).optString("w"))
        }
        pieces[json.optInt("sn", pieces.size + 1)] = text.toString()
        return pieces.values.joinToString("")
    }
}
