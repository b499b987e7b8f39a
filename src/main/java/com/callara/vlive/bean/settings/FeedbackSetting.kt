/*
 * Global feedback setting stored under ch_feedback with an empty default config, carrying four
 * problem-report flags that all start false.
 */
package com.callara.vlive.bean.settings

class FeedbackSetting(config: String?) : BaseSetting(config) {
    override fun getType(): Int = 4

    override fun getStoreKey(): String = "ch_feedback"

    override fun defaultStringifiedConfig(): String = ""

    var isCannotPlay: Boolean = false
    var isPictureNotClear: Boolean = false
    var isPlayStuck: Boolean = false
    var isHasFeedback: Boolean = false
}
