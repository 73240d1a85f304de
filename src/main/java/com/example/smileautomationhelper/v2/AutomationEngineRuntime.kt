/*
 * Mutable state shared by one automation run: the current AutomationState, timestamps of the last
 * action, screen change and wait log, per-state retry counts, and a fixed 200 ms screen-change
 * delay. Every field is public and unsynchronized, so callers own all reads and updates.
 */
package com.example.smileautomationhelper.v2

class AutomationEngineRuntime {
    var currentState: AutomationState = AutomationState.IDLE
    var lastActionAt: Long = 0L
    var lastKnownPackage: String = ""
    var lastActionKey: String = ""
    var stateStartedAt: Long = 0L
    val retryCounts: MutableMap<AutomationState, Int> = mutableMapOf()
    var recoveryTargetState: AutomationState = AutomationState.IDLE
    var lastWaitLogAt: Long = 0L
    var lastScreenChangedAt: Long = 0L
    var recentItemsEnteredAt: Long = 0L
    var suppressUntilLeavePhotoSend: Boolean = false
    var lastScrollCount: Int = 0
    var lastScreenSignature: String = ""
    var lastThumbnailClickAt: Long = 0L
    val screenChangeDelayMs: Long = 200L
}
