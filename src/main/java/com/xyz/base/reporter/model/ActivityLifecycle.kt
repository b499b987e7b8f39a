/*
 * Holds an activity name, a status code and a foreground flag in private read-only fields that can
 * be read only through toString.
 */
package com.xyz.base.reporter.model

/**
 * general context lifecycle
 */
class ActivityLifecycle(private val activityName: String?, private val lifeStatus: Int, private val isForeground: Boolean) {

    override fun toString(): String {
        return "ActivityLifecycle{" +
            "activityName='" + activityName + '\'' +
            ", lifeStatus=" + lifeStatus +
            ", isForeground=" + isForeground +
            '}'
    }
}
