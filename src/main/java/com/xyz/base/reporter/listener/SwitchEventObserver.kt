package com.xyz.base.reporter.listener

import com.xyz.base.reporter.model.SwitchEvent

/**
 * Callback interface whose implementers receive SwitchEvent objects through onSwitchEvent.
 */
interface SwitchEventObserver {
    fun onSwitchEvent(switchEvent: SwitchEvent)
}
