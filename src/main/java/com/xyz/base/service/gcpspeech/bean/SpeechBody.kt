/*
 * Serializable request body for the speech recognize call, made of a config part and an audio
 * part. The companion factory is the usual way to build one: it fills both parts from plain
 * arguments, so callers never touch the nested beans. Each class overrides toString for logging,
 * and the audio content is printed in full.
 */
package com.xyz.base.service.gcpspeech.bean

import java.io.Serializable

class SpeechBody : Serializable {
    var config: ConfigBean? = null
    var audio: AudioBean? = null

    companion object {
        /**
         * Any value not set here keeps its field default, so model stays command_and_search unless
         * it is changed on the returned body.
         */
        fun apply(
                content: String,
                encoding: String,
                languageCode: String,
                sampleRateHertz: Int,
                alternativeLanguageCodes: List<String>
        ) = SpeechBody().apply {
            audio = AudioBean().apply { this.content = content }
            config = ConfigBean().apply {
                this.encoding = encoding
                this.languageCode = languageCode
                this.sampleRateHertz = sampleRateHertz
                this.alternativeLanguageCodes = alternativeLanguageCodes
            }
        }
    }

    class ConfigBean {
        var encoding: String? = null
        /**
         * Remains 0 if a ConfigBean is built by hand and the rate is never set.
         */
        var sampleRateHertz: Int = 0
        var languageCode: String? = null
        var alternativeLanguageCodes = emptyList<String>()
        var model: String = "command_and_search"

        override fun toString(): String {
            return "ConfigBean(encoding=$encoding, languageCode=$languageCode, sampleRateHertz=$sampleRateHertz, alternativeLanguageCodes=$alternativeLanguageCodes, model='$model')"
        }
    }

    class AudioBean {
        var content: String? = null

        override fun toString(): String {
            return "AudioBean(content=$content)"
        }
    }

    override fun toString(): String {
        return "SpeechBody(audio=$audio, config=$config)"
    }
}
