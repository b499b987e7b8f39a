/*
 * Gson fills these fields from a DNS-over-HTTPS JSON reply, and the SerializedName annotations map
 * its capitalized keys onto the properties.
 */
package com.xyz.base.app.yesapi.httpsdns

import com.google.gson.annotations.SerializedName

/**
 * A DNS-over-HTTPS JSON answer (application/dns-json).
 */
class DnsJsonBean {
    @SerializedName("Status")
    var status: Int = 0

    @SerializedName("Answer")
    var answer: List<AnswerBean>? = null

    class AnswerBean {
        var name: String? = null
        var type: Int = 0
        @SerializedName("TTL")
        var TTL: Int = 0
        var data: String? = null
    }
}
