/*
 * Generic list wrapper; both list and its entries may be null, so check each.
 */
package com.xyz.base.service.live.bean.vlive

import java.io.Serializable

class ListRet<DATA> : Serializable{
    var desc: String? = null
    var list: List<out DATA?>? = null
    var ret: String? = null
}
