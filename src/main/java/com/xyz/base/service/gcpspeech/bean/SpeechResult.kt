package com.xyz.base.service.gcpspeech.bean

import java.io.Serializable

/**
 * Serializable response for the speech recognize call. A reply may fill error, results, both or
 * neither, so callers must null-check each one before reading it.
 */
class SpeechResult : Serializable {
    /**
     * Stays null on a successful reply. When set, its code, status and message describe the
     * failure.
     */
    var error: ErrorBean? = null
    var results: List<ResultsBean>? = null

    override fun toString(): String {
        return "SpeechResult(error=$error, results=$results)"
    }

    class ErrorBean {
        var status: String? = null
        var code = 0
        var message: String? = null

        override fun toString(): String {
            return "ErrorBean(code=$code, message=$message, status=$status)"
        }
    }

    class ResultsBean {
        /**
         * Each result may carry several candidate transcripts, each with its own confidence score.
         */
        var alternatives: List<AlternativesBean>? = null
        var languageCode: String? = null

        override fun toString(): String {
            return "ResultsBean(languageCode=$languageCode, alternatives=$alternatives)"
        }

        class AlternativesBean {
            var transcript: String? = null
            /**
             * Reads 0.0 whenever the response leaves the confidence field out.
             */
            var confidence: Double = 0.toDouble()

            override fun toString(): String {
                return "AlternativesBean(transcript=$transcript, confidence=$confidence)"
            }
        }
    }
}
