/*
 * Wraps an IpApiBean to give a one-line place and provider description and the queried IP.
 */
package com.xyz.module.auth.entity

import com.xyz.base.service.locate.bean.IpApiBean

class Location(private val info: IpApiBean) {
    fun describe(): String {
        return "${info.city} ${info.regionName} ${info.country}, ${info.isp}"
    }

    fun getIpAddress(): String? {
        return info.query
    }
}
