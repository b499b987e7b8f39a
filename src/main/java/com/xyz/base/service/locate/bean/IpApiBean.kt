package com.xyz.base.service.locate.bean

import java.io.Serializable

/**
 * Where the device's public IP is located.
 */
class IpApiBean : Serializable {
    val query: String? = null
    val city: String? = null
    val regionName: String? = null
    val region: String? = null
    val country: String? = null
    val isp: String? = null
}
