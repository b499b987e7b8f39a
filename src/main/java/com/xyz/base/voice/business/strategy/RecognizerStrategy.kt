/*
 * Defines the contract each recognizer backend implements. It also holds a shared helper that
 * turns app language names into the codes each backend expects.
 */
package com.xyz.base.voice.business.strategy

import android.content.Context

import com.xyz.base.utils.L

import java.util.Locale

interface RecognizerStrategy {
    /**
     * `value` is explicit and does not follow declaration order: `IFLYTEK` is 0, `OURSGOOGLE` is 1
     * and `GOOGLE` is 2.
     */
    enum class RecognizerType(val value:Int){
        GOOGLE(2), IFLYTEK(0), OURSGOOGLE(1) ;
    }

    var language: String
    fun startRecording()
    fun cancelRecognizer()
    val type: RecognizerType
    fun init( context: Context )
    companion object{
        // Matching is exact and case-sensitive. "cantonese" gives "yue-Hant-HK" for the two Google
        // types but "zh_CN" for `IFLYTEK`, and unknown names pass through unchanged.
        fun mapLanguage(language:String, recognizerType: RecognizerType):String{
            val code = when (recognizerType) {
                RecognizerType.GOOGLE ,  RecognizerType.OURSGOOGLE-> when (language) {
                    "cantonese" -> "yue-Hant-HK"

                    "mandarin" -> Locale.SIMPLIFIED_CHINESE.toString()
                    else -> language
                }
                RecognizerType.IFLYTEK ->  when (language) {
                    "cantonese","mandarin"  -> Locale.SIMPLIFIED_CHINESE.toString()
                    else -> language
                }

            }
            L.info( "getLanguage $language recognizerType ${recognizerType.value}  code $code")
            return code

        }
    }
}
