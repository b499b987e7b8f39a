/*
 * Callback interface through which implementers receive ActivityLifecycle snapshots.
 */
package com.xyz.base.reporter.listener

import com.xyz.base.reporter.model.ActivityLifecycle

interface ActivityLifecycleObserver {
    fun onActivityLifecycleChanged(activityLifecycle: ActivityLifecycle)
}
