/*
 * Brings the app named by Constants.SMILE_PACKAGE back to the front after a photo is taken in a
 * camera app that was opened soon after it. onPackageSeen and onHardwareKeyEvent arm the return. A
 * volume-down press then posts forceReturnRunnable, which launches the app right away, or, if the
 * device is locked, starts two loops. One waits for unlock and the other pushes the camera to the
 * background with Back and Home actions. All state is plain fields shared by the service callbacks
 * and the runnables posted to the one handler. Seeing a Smile package clears every flag and
 * cancels every pending runnable.
 */
package com.example.smileautomationhelper.v2

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.SystemClock
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * Runs no thread of its own: every delay and retry is a runnable posted to the given handler, and
 * onDestroy is what cancels them.
 */
class CameraReturnController(
    private val service: AccessibilityService,
    private val handler: Handler
) {

    companion object {
        /**
         * A volume-down press can arm the return up to 20 s after the Smile app was last seen,
         * which is longer than the 12 s allowed when a camera package simply appears.
         */
        private const val HARDWARE_KEY_ARM_WINDOW_MS = 20_000L
        private const val SMILE_TO_CAMERA_ARM_WINDOW_MS = 12_000L
        private const val HARDWARE_RETURN_DELAY_MS = 1_000L
        private const val UNLOCK_RETRY_INTERVAL_MS = 150L
        private const val CAMERA_BACKGROUND_RETRY_INTERVAL_MS = 180L
        private const val SMILE_REOPEN_COOLDOWN_MS = 120L
        /**
         * After a successful launch, camera packages seen within the next 1.5 s do not arm the
         * return again.
         */
        private const val REARM_BLOCK_MS = 1_500L
        /**
         * Ten attempts 180 ms apart give the background loop about 1.8 s before it falls back to a
         * single Home action.
         */
        private const val MAX_CAMERA_BACKGROUND_ATTEMPTS = 10
        /**
         * The unlock loop gives up 15 s after the wait began; at 150 ms per pass that is roughly
         * 100 passes.
         */
        private const val UNLOCK_WAIT_MAX_MS = 15_000L
    }

    /**
     * Must be true, or hardwareShotPending must be true, for returnToSmileAfterCaptureDelay to do
     * anything.
     */
    private var armedReturnToSmileAfterCamera = false
    private var hardwareShotPending = false
    /**
     * Holds the lock state at the moment of the press, so a shot taken while locked still takes
     * the deferred path even if the keyguard reports unlocked one second later.
     */
    private var hardwareShotLockedMode = false
    private var delayedReturnScheduled = false

    private var pendingReturnAfterUnlock = false
    private var pendingReturnReason = ""
    /**
     * The last non-blank package passed to onPackageSeen. It is the fallback for the
     * camera-in-front check and blocks a launch when a Smile package is already in front.
     */
    private var lastSeenPackage = ""

    private var pendingCameraBackground = false
    private var cameraBackgroundAttemptCount = 0
    private var cameraBackgroundReason = ""

    private var lastCameraPackageSeenAt = 0L
    private var lastSmileForegroundAt = 0L
    private var lastSmileLaunchAt = 0L
    /**
     * All timestamps use the uptime clock, and 0 means the event has not happened yet.
     */
    private var rearmBlockedUntilUptime = 0L
    private var unlockWaitStartedAtUptime = 0L

    private val forceReturnRunnable = Runnable {
        delayedReturnScheduled = false
        returnToSmileAfterCaptureDelay()
    }

    /**
     * Runs every 150 ms while a return is deferred. Once unlocked, it waits for the camera to
     * leave the front and then launches with the stored reason. Every pass that does not launch,
     * whether still locked or after a failed launch, falls through to the timeout check.
     */
    private val unlockRetryRunnable = object : Runnable {
        override fun run() {
            if (!pendingReturnAfterUnlock) return

            if (!isDeviceLockedNow()) {
                if (isCameraForegroundNow()) {
                    // requestCameraBackground resets the attempt count to zero, and returning here
                    // skips the timeout check below. So this branch repeats every 150 ms for as
                    // long as the camera is seen in front.
                    requestCameraBackground("unlock_retry_camera_foreground")
                    handler.postDelayed(this, UNLOCK_RETRY_INTERVAL_MS)
                    return
                }

                val reason = if (pendingReturnReason.isBlank()) {
                    "after_manual_unlock"
                } else {
                    pendingReturnReason
                }

                val opened = launchSmileMasterFromBackground(reason)
                if (opened) {
                    LogRepository.addLog("[${LogRepository.nowText()}] launch_smile_after_unlock_success")
                    clearAllState()
                    // Blocks re-arming for 1.5 s so the camera briefly showing during the switch
                    // does not arm another return.
                    rearmBlockedUntilUptime = SystemClock.uptimeMillis() + REARM_BLOCK_MS
                    return
                }
            }

            // unlockWaitStartedAtUptime is set only on the first queueReturnAfterUnlock call, so
            // later calls do not extend the 15 s limit.
            val waited = SystemClock.uptimeMillis() - unlockWaitStartedAtUptime
            if (waited > UNLOCK_WAIT_MAX_MS) {
                LogRepository.addLog("[${LogRepository.nowText()}] launch_smile_after_unlock_timeout")
                clearAllState()
                return
            }

            handler.postDelayed(this, UNLOCK_RETRY_INTERVAL_MS)
        }
    }

    /**
     * Sends Back and Home once per pass until the camera is no longer in front, or until ten
     * attempts have been used. Either way it then hands control back to the unlock loop if the
     * device is unlocked.
     */
    private val cameraBackgroundRetryRunnable = object : Runnable {
        override fun run() {
            if (!pendingCameraBackground) return

            if (!isCameraForegroundNow()) {
                LogRepository.addLog("[${LogRepository.nowText()}] camera_background_confirmed reason=$cameraBackgroundReason")
                pendingCameraBackground = false
                cameraBackgroundAttemptCount = 0
                cameraBackgroundReason = ""

                // Runs the unlock loop now instead of waiting for its next 150 ms pass.
                if (pendingReturnAfterUnlock && !isDeviceLockedNow()) {
                    handler.removeCallbacks(unlockRetryRunnable)
                    handler.post(unlockRetryRunnable)
                }
                return
            }

            if (cameraBackgroundAttemptCount >= MAX_CAMERA_BACKGROUND_ATTEMPTS) {
                val homeOk = service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
                LogRepository.addLog("[${LogRepository.nowText()}] camera_background_retry_exhausted reason=$cameraBackgroundReason home=$homeOk")
                pendingCameraBackground = false
                cameraBackgroundAttemptCount = 0
                cameraBackgroundReason = ""

                if (pendingReturnAfterUnlock && !isDeviceLockedNow()) {
                    handler.removeCallbacks(unlockRetryRunnable)
                    // Gives the final Home action one retry interval before the unlock loop checks
                    // again.
                    handler.postDelayed(unlockRetryRunnable, CAMERA_BACKGROUND_RETRY_INTERVAL_MS)
                }
                return
            }

            // The count goes up before the actions, so the tenth attempt is followed by one more
            // pass that ends in the exhausted branch.
            cameraBackgroundAttemptCount++
            val backOk = service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_BACK)
            val homeOk = service.performGlobalAction(AccessibilityService.GLOBAL_ACTION_HOME)
            LogRepository.addLog("[${LogRepository.nowText()}] camera_background_attempt count=$cameraBackgroundAttemptCount back=$backOk home=$homeOk reason=$cameraBackgroundReason")
            handler.postDelayed(this, CAMERA_BACKGROUND_RETRY_INTERVAL_MS)
        }
    }

    fun onServiceConnected() {
    }

    /**
     * Any Smile package resets everything, which ends any pending return. A camera package only
     * arms the return when the Smile app was seen recently and the re-arm block has expired.
     */
    fun onPackageSeen(packageName: String) {
        if (packageName.isBlank()) return

        lastSeenPackage = packageName
        val now = SystemClock.uptimeMillis()
        if (Constants.isSmilePackage(packageName)) {
            lastSmileForegroundAt = now
            clearAllState()
            handler.removeCallbacks(forceReturnRunnable)
            handler.removeCallbacks(unlockRetryRunnable)
            handler.removeCallbacks(cameraBackgroundRetryRunnable)
            return
        }

        if (isCameraPackage(packageName)) {
            lastCameraPackageSeenAt = now
            val withinRearmBlock = now < rearmBlockedUntilUptime
            // For example, Smile seen at 100000 and camera at 110000 gives 10000, which is at most
            // 12000, so the return arms. A camera seen at 113000 would not arm it.
            val withinSmileToCameraWindow = now - lastSmileForegroundAt <= SMILE_TO_CAMERA_ARM_WINDOW_MS

            if (!withinRearmBlock && withinSmileToCameraWindow) {
                if (!armedReturnToSmileAfterCamera) {
                    LogRepository.addLog("[${LogRepository.nowText()}] camera_return_arm_enabled package=$packageName")
                }
                armedReturnToSmileAfterCamera = true
            }
        }
    }

    /**
     * Any event restarts the due loops straight away instead of waiting for their delays. The
     * event's package only refreshes the camera timestamp and never changes lastSeenPackage.
     */
    fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return

        if (pendingReturnAfterUnlock && !isDeviceLockedNow()) {
            handler.removeCallbacks(unlockRetryRunnable)
            handler.post(unlockRetryRunnable)
        }

        if (pendingCameraBackground && isCameraForegroundNow()) {
            handler.removeCallbacks(cameraBackgroundRetryRunnable)
            handler.post(cameraBackgroundRetryRunnable)
        }

        val eventPackage = event.packageName?.toString().orEmpty()
        if (isCameraPackage(eventPackage)) {
            lastCameraPackageSeenAt = SystemClock.uptimeMillis()
        }
    }

    /**
     * Only a volume-down ACTION_DOWN while a camera is in front counts. Each new press cancels and
     * reposts forceReturnRunnable, so the return happens 1 s after the last press.
     */
    fun onHardwareKeyEvent(event: KeyEvent?) {
        if (event == null) return
        if (event.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return
        if (event.action != KeyEvent.ACTION_DOWN) return

        if (!isCameraForegroundNow()) return

        val now = SystemClock.uptimeMillis()

        if (!armedReturnToSmileAfterCamera) {
            // For example, Smile last seen 18000 ms ago is within 20000, so the press arms the
            // return. At 21000 ms the press is ignored.
            if (now - lastSmileForegroundAt <= HARDWARE_KEY_ARM_WINDOW_MS) {
                armedReturnToSmileAfterCamera = true
                LogRepository.addLog("[${LogRepository.nowText()}] camera_return_arm_enabled_by_volume")
            } else {
                return
            }
        }

        lastCameraPackageSeenAt = now
        hardwareShotPending = true
        hardwareShotLockedMode = isDeviceLockedNow()
        LogRepository.addLog("[${LogRepository.nowText()}] hardware_shutter_detected keyCode=${event.keyCode} locked=$hardwareShotLockedMode")
        delayedReturnScheduled = true

        handler.removeCallbacks(forceReturnRunnable)
        handler.postDelayed(forceReturnRunnable, HARDWARE_RETURN_DELAY_MS)
        LogRepository.addLog("[${LogRepository.nowText()}] delayed_return_scheduled delayMs=$HARDWARE_RETURN_DELAY_MS reason=hardware_shutter")
    }

    /**
     * Cancels the runnables but leaves the flags as they are.
     */
    fun onDestroy() {
        handler.removeCallbacks(forceReturnRunnable)
        handler.removeCallbacks(unlockRetryRunnable)
        handler.removeCallbacks(cameraBackgroundRetryRunnable)
    }

    private fun clearCaptureTracking() {
        armedReturnToSmileAfterCamera = false
        hardwareShotPending = false
        hardwareShotLockedMode = false
        delayedReturnScheduled = false
    }

    private fun clearPendingUnlockState() {
        pendingReturnAfterUnlock = false
        pendingReturnReason = ""
        unlockWaitStartedAtUptime = 0L
    }

    private fun clearPendingBackgroundState() {
        pendingCameraBackground = false
        cameraBackgroundAttemptCount = 0
        cameraBackgroundReason = ""
    }

    /**
     * Does not touch the timestamps or rearmBlockedUntilUptime, so callers set the re-arm block
     * after calling this.
     */
    private fun clearAllState() {
        clearCaptureTracking()
        clearPendingUnlockState()
        clearPendingBackgroundState()
    }

    /**
     * There are three paths. If locked, it defers until unlock and backgrounds the camera. If the
     * camera is already gone, it launches at once. Otherwise it launches with a reason that
     * depends on whether a hardware press caused it. A failed launch leaves the flags set and
     * posts nothing.
     */
    private fun returnToSmileAfterCaptureDelay() {
        if (!armedReturnToSmileAfterCamera && !hardwareShotPending) {
            return
        }

        // Clears only the capture flags, so the unlock and background state set just after it
        // survive.
        if (hardwareShotLockedMode || isDeviceLockedNow()) {
            clearCaptureTracking()
            queueReturnAfterUnlock("after_manual_unlock_delayed_return")
            requestCameraBackground("locked_delayed_return")
            return
        }

        if (!isCameraForegroundNow()) {
            val openedAfterBackground = launchSmileMasterFromBackground("camera_backgrounded_delayed_return")
            if (openedAfterBackground) {
                clearAllState()
                rearmBlockedUntilUptime = SystemClock.uptimeMillis() + REARM_BLOCK_MS
            }
            return
        }

        val reason = if (hardwareShotPending) {
            "hardware_volume_down_delayed_return"
        } else {
            "camera_delayed_return"
        }

        val opened = launchSmileMasterFromBackground(reason)
        if (opened) {
            clearAllState()
            rearmBlockedUntilUptime = SystemClock.uptimeMillis() + REARM_BLOCK_MS
        }
    }

    /**
     * Removing before reposting keeps only one copy of the unlock loop queued.
     */
    private fun queueReturnAfterUnlock(reason: String) {
        if (!pendingReturnAfterUnlock) {
            LogRepository.addLog("[${LogRepository.nowText()}] return_deferred_until_unlock reason=$reason")
            unlockWaitStartedAtUptime = SystemClock.uptimeMillis()
        }

        pendingReturnAfterUnlock = true
        pendingReturnReason = reason
        handler.removeCallbacks(unlockRetryRunnable)
        handler.postDelayed(unlockRetryRunnable, UNLOCK_RETRY_INTERVAL_MS)
    }

    /**
     * Restarts the attempt count and the loop each time it is called.
     */
    private fun requestCameraBackground(reason: String) {
        pendingCameraBackground = true
        cameraBackgroundReason = reason
        cameraBackgroundAttemptCount = 0
        handler.removeCallbacks(cameraBackgroundRetryRunnable)
        handler.post(cameraBackgroundRetryRunnable)
    }

    /**
     * Either the root of the active window or the last seen package being a camera counts as the
     * camera being in front.
     */
    private fun isCameraForegroundNow(): Boolean {
        val pkg = service.rootInActiveWindow?.packageName?.toString().orEmpty()
        return isCameraPackage(pkg) || isCameraPackage(lastSeenPackage)
    }

    /**
     * If the keyguard service is not available, the device is treated as unlocked.
     */
    private fun isDeviceLockedNow(): Boolean {
        val keyguardManager = service.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            ?: return false
        return keyguardManager.isKeyguardLocked || keyguardManager.isDeviceLocked
    }

    /**
     * Returns true only when startActivity does not throw. Launches within 120 ms of the last
     * success, or while a Smile package is the last one seen, are skipped.
     */
    private fun launchSmileMasterFromBackground(reason: String): Boolean {
        val now = SystemClock.uptimeMillis()
        if (now - lastSmileLaunchAt < SMILE_REOPEN_COOLDOWN_MS) {
            LogRepository.addLog("[${LogRepository.nowText()}] launch_smile_skipped reason=cooldown")
            return false
        }
        if (Constants.isSmilePackage(lastSeenPackage)) {
            LogRepository.addLog("[${LogRepository.nowText()}] launch_smile_skipped reason=already_foreground")
            return false
        }

        val targetPackage = Constants.SMILE_PACKAGE
        val launchIntent = service.packageManager.getLaunchIntentForPackage(targetPackage)
        if (launchIntent == null) {
            LogRepository.addLog("[${LogRepository.nowText()}] launch_smile_failed reason=launch_intent_null target=$targetPackage")
            return false
        }

        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
        )

        return try {
            service.startActivity(launchIntent)
            // The time is recorded only on success, so a failed launch does not start the
            // cooldown.
            lastSmileLaunchAt = now
            LogRepository.addLog("[${LogRepository.nowText()}] launch_smile_success target=$targetPackage reason=$reason")
            true
        } catch (e: Exception) {
            LogRepository.addLog("[${LogRepository.nowText()}] launch_smile_failed error=${e.message}")
            false
        }
    }

    /**
     * The match is a case-insensitive substring, so any package name containing "camera" matches.
     */
    private fun isCameraPackage(packageName: String): Boolean {
        val pkg = packageName.lowercase()
        return pkg.contains("camera") ||
            pkg.contains("googlecamera") ||
            pkg.contains("sec.android.app.camera")
    }
}
