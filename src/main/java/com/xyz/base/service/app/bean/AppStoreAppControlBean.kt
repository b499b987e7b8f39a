/*
 * Serializable app store control settings: a request interval, a title, a flag and an optional
 * nested upgrade-service config.
 */
package com.xyz.base.service.app.bean

import java.io.Serializable

class AppStoreAppControlBean : Serializable {

    //1小时
    var requestAppControlInterval: Int = 60 * 60 * 1000
    var title: String? = null
    var backdoorPw: Boolean = false
    var upgradeService: UpgradeServiceBean? = null

    /**
     * By default the upgrade service is disabled and not silent, with zero interval and delay and
     * no check list.
     */
    class UpgradeServiceBean : Serializable {
        var enable: Boolean = false
        var interval: Int = 0
        var initialDelay: Int = 0
        var silent: Boolean = false
        var checkList: List<String>? = null
    }
}
