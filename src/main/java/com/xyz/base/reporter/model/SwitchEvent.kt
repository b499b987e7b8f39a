/*
 * Holds an activity name, an activity count, two time values and a foreground flag; all but the
 * name are public, and toString prints every field.
 */
package com.xyz.base.reporter.model

/**
 * switch event
 */
class SwitchEvent(private val activityName: String?, val activityCount: Int, val foregroundtTime: Long, val backgroundTime: Long, val isForeground: Boolean) {

    override fun toString(): String {
        return "SwitchEvent{" +
            "activityName='" + activityName + '\'' +
            ", activityCount=" + activityCount +
            ", foregroundtTime=" + foregroundtTime +
            ", backgroundTime=" + backgroundTime +
            ", isForeground=" + isForeground +
            '}'
    }
}
