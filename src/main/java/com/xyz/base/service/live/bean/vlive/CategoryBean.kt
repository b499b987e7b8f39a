/*
 * Mutable serializable category record; kindId reads 0 when never set.
 */
package com.xyz.base.service.live.bean.vlive

import java.io.Serializable

class CategoryBean : Serializable {
    var kindId: Int = 0
    var name: String? = null
    var ver: String? = null
}
