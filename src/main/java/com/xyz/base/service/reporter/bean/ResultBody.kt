/*
 * Serializable response body holding the reporting interval length from the reporter endpoint.
 */
package com.xyz.base.service.reporter.bean

import java.io.Serializable

class ResultBody : Serializable {

    var intervalLength: Int = 0// 上报间隔时间

    override fun toString(): String {
        return "ResultBody1{" + "intervalLength=" + intervalLength + '}'.toString()
    }
}
