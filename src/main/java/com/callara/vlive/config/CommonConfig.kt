/*
 * Collects a JSON object's entries into one map and a supplied value mapping into another; each
 * load call merges more entries in, and later values replace earlier ones with the same key.
 */
package com.callara.vlive.config

import android.util.ArrayMap
import org.json.JSONObject

class CommonConfig(commonConfig: JSONObject?, valMap: MutableMap<Any,Any>) {
    private val valMappingLazy = lazy { ArrayMap<Any, Any>() }
    private val valMapLazy = lazy { ArrayMap<String, Any>() }

    private val valMap by valMapLazy
    private val valMapping by valMappingLazy

    init {
        load(commonConfig,valMap)
    }

    fun load(commonConfig: JSONObject?, valMapping: MutableMap<Any,Any>){
        this.valMapping.putAll(valMapping)
        commonConfig?.keys()?.forEach {
            valMap[it] = commonConfig[it]
        }
    }


}
