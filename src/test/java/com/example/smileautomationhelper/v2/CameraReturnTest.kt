/*
 * Drives AutomationAccessibilityService with synthetic window-change events and a volume-down key,
 * then checks whether and when it relaunches the target package. setUp gives that package a
 * launcher activity and starts the service. Each test reports windows in order, target then
 * camera, and presses the key. It then advances time with settle and reads started activities and
 * global actions from Robolectric shadows.
 */
package com.example.smileautomationhelper.v2

import android.accessibilityservice.AccessibilityService
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The accessibility service brings the target app back after a camera shot. */
@RunWith(RobolectricTestRunner::class)
class CameraReturnTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shared keyguard shadow; the locked test sets both keyguard-locked and device-locked, then
     * clears both.
     */
    private val keyguard = shadowOf(app.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
    private lateinit var service: AutomationAccessibilityService

    @Before
    fun setUp() {
        // Robolectric's package manager knows no other apps, so the target package gets a
        // MAIN/LAUNCHER activity here, or there would be nothing to start.
        val launcher = ComponentName(Constants.SMILE_PACKAGE, "${Constants.SMILE_PACKAGE}.MainActivity")
        shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            launcher,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) }
        )
        service = AppDriver.startService()
    }

    private fun windowOf(packageName: String) {
        service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED).apply {
            this.packageName = packageName
        })
    }

    private fun pressVolumeDown() {
        // onKeyEvent is protected, so it is called reflectively; false means the key is not
        // consumed and still reaches the camera.
        val consumed = AppDriver.callProtected(service, "onKeyEvent", KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
        assertEquals(false, consumed)
    }

    /**
     * nextStartedActivity removes what it returns, so each call reports only starts made since the
     * previous call.
     */
    private fun startedPackage(): String? = shadowOf(app).nextStartedActivity?.component?.packageName

    @Test
    fun shotAfterLeavingTargetAppReturnsToItAfterOneSecond() {
        windowOf(Constants.SMILE_PACKAGE)
        windowOf("com.android.camera")
        pressVolumeDown()

        // At 900 ms nothing has started, but by 1,100 ms the target has, so the return delay falls
        // between the two.
        AppDriver.settle(900)
        assertNull(startedPackage())
        AppDriver.settle(200)
        assertEquals(Constants.SMILE_PACKAGE, startedPackage())
    }

    @Test
    fun lockedShotPushesCameraAwayAndReturnsOnceUnlocked() {
        windowOf(Constants.SMILE_PACKAGE)
        windowOf("com.android.camera")
        keyguard.setKeyguardLocked(true)
        keyguard.setIsDeviceLocked(true)
        pressVolumeDown()

        AppDriver.settle(1_500)
        val actions = shadowOf(service).globalActionsPerformed
        assertTrue(actions.containsAll(listOf(AccessibilityService.GLOBAL_ACTION_BACK, AccessibilityService.GLOBAL_ACTION_HOME)))
        // Once home is showing, a further second while still locked must start nothing.
        windowOf("com.android.launcher")
        AppDriver.settle(1_000)
        assertNull(startedPackage())

        keyguard.setKeyguardLocked(false)
        keyguard.setIsDeviceLocked(false)
        // Unlocking alone triggers the return within 500 ms, with no new window or key event.
        AppDriver.settle(500)
        assertEquals(Constants.SMILE_PACKAGE, startedPackage())
    }

    @Test
    fun shotWithoutRecentVisitToTargetAppDoesNothing() {
        AppDriver.settle(30_000) // a device up for longer than the 20 s arm window
        // The target package never appeared here, so the shot is not armed; no start and no BACK
        // or HOME may follow.
        windowOf("com.android.camera")
        pressVolumeDown()

        AppDriver.settle(3_000)
        assertNull(startedPackage())
        assertTrue(shadowOf(service).globalActionsPerformed.isEmpty())
    }
}
