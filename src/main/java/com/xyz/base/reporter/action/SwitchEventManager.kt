package com.xyz.base.reporter.action

import android.app.Activity
import com.xyz.base.app.DefaultActivityLifecycleCallbacks
import com.xyz.base.reporter.listener.SwitchEventObserver
import com.xyz.base.reporter.model.SwitchEvent

/**
 * Counts started activities and tells its observers each time the app comes to the foreground
 * (count 0 -> 1) or goes to the background (1 -> 0). backgroundTime is how long the app was in
 * the background before (0 at the first launch), foregroundTime how long it was in the foreground.
 */
class SwitchEventManager : DefaultActivityLifecycleCallbacks() {
    private val observers = mutableListOf<SwitchEventObserver>()
    private var activityCount = 0
    private var foregroundSince = 0L
    private var backgroundSince = 0L

    fun registerObserver(observer: SwitchEventObserver) {
        if (observer !in observers) observers.add(observer)
    }

    override fun onActivityStarted(activity: Activity) {
        activityCount++
        if (activityCount == 1) {
            val now = System.currentTimeMillis()
            foregroundSince = now
            notify(SwitchEvent(activity.javaClass.name, activityCount, 0,
                if (backgroundSince > 0) now - backgroundSince else 0, true))
        }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activityCount == 0) return
        activityCount--
        if (activityCount == 0) {
            val now = System.currentTimeMillis()
            backgroundSince = now
            notify(SwitchEvent(activity.javaClass.name, activityCount, now - foregroundSince, 0, false))
        }
    }

    private fun notify(event: SwitchEvent) {
        observers.toList().forEach { it.onSwitchEvent(event) }
    }
}
