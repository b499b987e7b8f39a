/*
 * Holds one category record as mutable serializable fields; unset strings stay null and numbers
 * stay 0.
 */
package com.xyz.base.service.live.bean

import java.io.Serializable

class CategoryBean : Serializable {
    var extend: String? = null
    var id: Int = 0
    var seq: Int = 0
    var typeCode: String? = null
    var typeName: String? = null
    var version: String? = null
}
