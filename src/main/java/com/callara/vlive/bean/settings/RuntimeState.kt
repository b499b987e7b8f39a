/*
 * Global runtime-state setting of type 5, stored under runtime_state, with an empty default
 * config.
 */
package com.callara.vlive.bean.settings

class RuntimeState(config: String?) : BaseSetting(config) {
    override fun getType(): Int = 5

    override fun getStoreKey(): String = "runtime_state"

    override fun defaultStringifiedConfig(): String = ""
}
