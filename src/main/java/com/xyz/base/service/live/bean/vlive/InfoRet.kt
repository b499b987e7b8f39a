/*
 * Generic single-result wrapper; it serializes only if the runtime info value is serializable.
 */
package com.xyz.base.service.live.bean.vlive

import java.io.Serializable

class InfoRet<DATA> : Serializable{
    var desc: String? = null
    var info: DATA? = null
    var ret: String? = null
}
