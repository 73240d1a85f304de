/*
 * Decides, on each accessibility event, which screen of the delivery app or the gallery is
 * showing, and advances a state machine held in AutomationEngineRuntime, clicking one step further
 * each time. onAccessibilityEvent flattens the window tree once, publishes the detected screen,
 * matches the state to the automation switch, waits for a changed screen to settle and then calls
 * step. step does one of four things: it acts on the expected screen, retries a click whose screen
 * has not come, fails to ERROR_RECOVERY with a BACK press, or logs that it is still waiting. All
 * timing reads SystemClock.uptimeMillis.
 */
package com.example.smileautomationhelper.v2

import android.accessibilityservice.AccessibilityService
import android.os.SystemClock
import android.view.accessibility.AccessibilityNodeInfo

/**
 * The photo-send automation. The accessibility service hands it every event with the foreground
 * package and the active window's root. Each event publishes the detected screen; while automation
 * is on, the engine walks delivery complete -> photo send (click gallery) -> gallery tab (click
 * recent items) -> recent items (click the first thumbnail) -> back on the photo-send screen.
 */
class AutomationEngine(private val service: AccessibilityService) {

    companion object {
        // A state that waits for the screen its click should open retries that click after this
        // long, at most MAX_RETRIES times, then gives up.
        private const val CLICK_TIMEOUT_MS = 5_000L
        private const val MAX_RETRIES = 2
        private const val ACTION_REPEAT_BLOCK_MS = 1_000L
        private const val WAIT_LOG_INTERVAL_MS = 10_000L

        /**
         * Maps each waiting state to the screen name detectScreen must return before that state
         * acts. IDLE and ERROR_RECOVERY have no entry, so their lookup is null and never equals a
         * screen name.
         */
        private val EXPECTED_SCREEN = mapOf(
            AutomationState.WAIT_FOR_DELIVERY_COMPLETE_SCREEN to "DELIVERY_COMPLETE_SCREEN",
            AutomationState.WAIT_FOR_PHOTO_SEND_SCREEN to "PHOTO_SEND_SCREEN",
            AutomationState.WAIT_FOR_GALLERY_SCREEN to "GALLERY_TAB_SCREEN",
            AutomationState.WAIT_FOR_RECENT_ITEMS_SCREEN to "RECENT_ITEMS_SCREEN",
            AutomationState.WAIT_FOR_RETURN_TO_SMILE to "PHOTO_SEND_SCREEN"
        )
    }

    /**
     * Holds all the mutable engine state between events; the engine keeps none of its own.
     */
    private val runtime = AutomationEngineRuntime()

    fun onAccessibilityEvent(packageName: String, root: AccessibilityNodeInfo?) {
        val now = SystemClock.uptimeMillis()
        // The tree is read once per event: each child read is a call into the system.
        val nodes = root?.let(::nodes).orEmpty()
        val screen = detectScreen(packageName, nodes)
        LogRepository.updateScreen(packageName, screen)
        runtime.lastKnownPackage = packageName

        // With the switch off, the engine still detects and publishes screens, but it drops back
        // to IDLE and clicks nothing.
        if (!LogRepository.automationEnabled.value) {
            if (runtime.currentState != AutomationState.IDLE) moveTo(AutomationState.IDLE, now)
            return
        }
        // Switching automation on always starts a run by waiting for the delivery-complete screen,
        // whatever screen is showing.
        if (runtime.currentState == AutomationState.IDLE) {
            moveTo(AutomationState.WAIT_FOR_DELIVERY_COMPLETE_SCREEN, now)
        }

        // Package and screen together identify a screen. Only a change of either restarts the
        // settle timer, so repeated events from one screen keep its first change time.
        val signature = "$packageName/$screen"
        if (signature != runtime.lastScreenSignature) {
            runtime.lastScreenSignature = signature
            runtime.lastScreenChangedAt = now
            // Leaving the photo-send screen lifts the hold that a success put on it.
            if (screen != "PHOTO_SEND_SCREEN") runtime.suppressUntilLeavePhotoSend = false
        }
        // A changed screen is acted on only once it has settled.
        if (nodes.isEmpty() || now - runtime.lastScreenChangedAt < runtime.screenChangeDelayMs) return

        // Reached only with a root, and only once screenChangeDelayMs has passed since the last
        // change. Example: if the delay were 300, a screen first seen at 1,000 is acted on by the
        // first event at 1,300 or later.
        step(screen, nodes, now)
    }

    private fun step(screen: String, nodes: List<AccessibilityNodeInfo>, now: Long) {
        val state = runtime.currentState
        if (state == AutomationState.ERROR_RECOVERY) {
            // BACK was pressed on entry. The engine resumes once the screen it led to has settled,
            // or after the click bound if the screen stays.
            if (runtime.lastScreenChangedAt > runtime.stateStartedAt || now - runtime.stateStartedAt > CLICK_TIMEOUT_MS) {
                // recoveryTargetState is the state whose click last succeeded, so the run resumes
                // one step before the screen that never came.
                moveTo(runtime.recoveryTargetState, now)
            }
            return
        }

        // The hold blocks only the gallery click; every other state ignores it.
        val suppressed = state == AutomationState.WAIT_FOR_PHOTO_SEND_SCREEN && runtime.suppressUntilLeavePhotoSend
        if (screen == EXPECTED_SCREEN[state] && !suppressed) {
            when (state) {
                AutomationState.WAIT_FOR_DELIVERY_COMPLETE_SCREEN ->
                    moveTo(AutomationState.WAIT_FOR_PHOTO_SEND_SCREEN, now)
                AutomationState.WAIT_FOR_RETURN_TO_SMILE -> {
                    // Reaching the photo-send screen again after the thumbnail click counts as one
                    // sent photo. The hold then keeps this same screen from starting another
                    // gallery click until a different screen is seen.
                    LogRepository.markSuccess()
                    LogRepository.addLog("[${LogRepository.nowText()}] photo_send_success")
                    runtime.suppressUntilLeavePhotoSend = true
                    moveTo(AutomationState.WAIT_FOR_DELIVERY_COMPLETE_SCREEN, now)
                }
                else -> if (click(state, nodes, now)) {
                    // Remembered so that a retry repeats this click and ERROR_RECOVERY returns
                    // here.
                    runtime.recoveryTargetState = state
                    moveTo(nextState(state), now)
                }
            }
            return
        }

        // Only states entered by a click can time out; the two screen waits before the first click
        // wait without limit.
        val waitsForClick = state == AutomationState.WAIT_FOR_GALLERY_SCREEN ||
            state == AutomationState.WAIT_FOR_RECENT_ITEMS_SCREEN ||
            state == AutomationState.WAIT_FOR_RETURN_TO_SMILE
        // Measured from the last click attempt, not from entering the state, so each retry gets
        // its own five seconds. Example: click at 0, retry 1 at the first settled event after
        // 5,000, retry 2 five seconds after that, and the next timeout calls fail, three clicks in
        // all.
        if (waitsForClick && now - runtime.lastActionAt > CLICK_TIMEOUT_MS) {
            val retries = (runtime.retryCounts[state] ?: 0) + 1
            runtime.retryCounts[state] = retries
            if (retries > MAX_RETRIES) {
                fail(state, now)
            } else {
                LogRepository.addLog("[${LogRepository.nowText()}] retry state=$state count=$retries")
                // Repeats the click that should have opened the awaited screen; it lands only if
                // that button is on the current screen, and its result is not checked.
                click(runtime.recoveryTargetState, nodes, now)
            }
            return
        }

        // Limits waiting to one log line per ten seconds, each with the time since the state
        // began.
        if (now - runtime.lastWaitLogAt >= WAIT_LOG_INTERVAL_MS) {
            runtime.lastWaitLogAt = now
            LogRepository.addLog("[${LogRepository.nowText()}] waiting state=$state screen=$screen waitedMs=${now - runtime.stateStartedAt}")
        }
    }

    /**
     * Called only for the three clicking states; WAIT_FOR_RECENT_ITEMS_SCREEN falls to the else
     * branch.
     */
    private fun nextState(state: AutomationState): AutomationState = when (state) {
        AutomationState.WAIT_FOR_PHOTO_SEND_SCREEN -> AutomationState.WAIT_FOR_GALLERY_SCREEN
        AutomationState.WAIT_FOR_GALLERY_SCREEN -> AutomationState.WAIT_FOR_RECENT_ITEMS_SCREEN
        else -> AutomationState.WAIT_FOR_RETURN_TO_SMILE
    }

    /** Performs the click that [state] makes on its screen; false when nothing was clicked. */
    private fun click(state: AutomationState, nodes: List<AccessibilityNodeInfo>, now: Long): Boolean {
        // The repeat block is keyed by state name. The same click within a second is refused
        // without touching lastActionAt, while a click for a different state is never blocked.
        val key = state.name
        if (key == runtime.lastActionKey && now - runtime.lastActionAt < ACTION_REPEAT_BLOCK_MS) return false
        // Recorded before the click, so a failed attempt also counts as the last action, both for
        // the repeat block and for the timeout.
        runtime.lastActionKey = key
        runtime.lastActionAt = now

        val target = when (state) {
            AutomationState.WAIT_FOR_PHOTO_SEND_SCREEN -> clickTarget(findText(nodes, Constants.TEXT_GALLERY))
            AutomationState.WAIT_FOR_GALLERY_SCREEN -> clickTarget(findText(nodes, Constants.TEXT_RECENT_ITEMS))
            else -> firstThumbnail(nodes)
        }
        // A missing target counts as not clicked.
        val clicked = target?.performAction(AccessibilityNodeInfo.ACTION_CLICK) == true
        LogRepository.addLog("[${LogRepository.nowText()}] click state=$state ok=$clicked")
        return clicked
    }

    private fun fail(state: AutomationState, now: Long) {
        val reason = "timeout_$state"
        LogRepository.markFailure(reason)
        // BACK tries to leave the screen the run got stuck on; its result is only logged.
        val backOk = service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)
        LogRepository.addLog("[${LogRepository.nowText()}] automation_failed reason=$reason back=$backOk")
        moveTo(AutomationState.ERROR_RECOVERY, now)
    }

    private fun moveTo(state: AutomationState, now: Long) {
        LogRepository.addLog("[${LogRepository.nowText()}] state ${runtime.currentState} -> $state")
        runtime.currentState = state
        // Entering a state restarts both its wait clock and its wait-log interval.
        runtime.stateStartedAt = now
        runtime.lastWaitLogAt = now
        // Only the entered state's retry count is cleared, so a later return to that state starts
        // from zero.
        runtime.retryCounts.remove(state)
        LogRepository.setCurrentState(state)
    }

    /**
     * In the gallery, "최근 항목" is a clickable album on the gallery tab and a plain title on the
     * recent-items screen, so only the title counts for that screen.
     */
    private fun detectScreen(packageName: String, nodes: List<AccessibilityNodeInfo>): String = when {
        // An empty list means there is no root; it is checked first so no other rule sees it.
        nodes.isEmpty() -> "ROOT_NULL"
        // The helper's own screens get their own name, so they are never taken for gallery
        // screens.
        packageName == service.packageName -> "HELPER_APP"
        Constants.isSmilePackage(packageName) -> when {
            // Photo send is tested before delivery complete, so a window with both texts counts as
            // the photo-send screen.
            findText(nodes, Constants.TEXT_PHOTO_SEND) != null -> "PHOTO_SEND_SCREEN"
            findText(nodes, Constants.TEXT_DELIVERY_COMPLETE) != null -> "DELIVERY_COMPLETE_SCREEN"
            else -> "UNKNOWN"
        }
        // Every package other than this app and SMILE_PACKAGE is read as a possible gallery. The
        // first node with the recent-items text decides: if no clickable node lies on its path to
        // the root, it is the title of the recent-items screen.
        findText(nodes, Constants.TEXT_RECENT_ITEMS)?.let { clickTarget(it) == null } == true -> "RECENT_ITEMS_SCREEN"
        // Otherwise any node with the gallery text, clickable or not, marks the gallery tab.
        findText(nodes, Constants.TEXT_GALLERY) != null -> "GALLERY_TAB_SCREEN"
        else -> "UNKNOWN"
    }

    private fun nodes(root: AccessibilityNodeInfo): List<AccessibilityNodeInfo> {
        // Pre-order: a node comes before its children, and children come in index order, which is
        // the order firstThumbnail depends on. Children the system returns as null are skipped.
        val result = mutableListOf(root)
        for (i in 0 until root.childCount) {
            root.getChild(i)?.let { result.addAll(nodes(it)) }
        }
        return result
    }

    /**
     * Substring match on the text or the content description, so a longer label that contains the
     * phrase also counts.
     */
    private fun shows(node: AccessibilityNodeInfo, text: String): Boolean =
        node.text?.contains(text) == true || node.contentDescription?.contains(text) == true

    private fun findText(nodes: List<AccessibilityNodeInfo>, text: String): AccessibilityNodeInfo? =
        nodes.firstOrNull { shows(it, text) }

    /** The node itself or its nearest clickable ancestor. */
    private fun clickTarget(node: AccessibilityNodeInfo?): AccessibilityNodeInfo? =
        generateSequence(node) { it.parent }.firstOrNull { it.isClickable }

    /** The first clickable node after the recent-items title, in tree order. */
    private fun firstThumbnail(nodes: List<AccessibilityNodeInfo>): AccessibilityNodeInfo? {
        // Example: a title at index 1, a plain container at 2 and thumbnails at 3 and 4 gives the
        // node at 3.
        val title = nodes.indexOfFirst { shows(it, Constants.TEXT_RECENT_ITEMS) }
        if (title < 0) return null
        // Null when the title is the last node or nothing after it is clickable.
        return nodes.drop(title + 1).firstOrNull { it.isClickable }
    }
}
