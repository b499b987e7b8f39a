package com.xyz.base.reporter.command

/**
 * How often the app was launched and switched between foreground and background since start.
 */
object Constants {
    var launchCount = 0
        private set
    var switchCount = 0
        private set

    fun onAppLaunch() {
        launchCount++
    }

    fun onAppSwitch() {
        switchCount++
    }
}
