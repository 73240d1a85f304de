/*
 * Launches MainActivity and checks the status screen through its visible texts and button labels,
 * clicking buttons by label via AppDriver. State is read back through the LogRepository singleton,
 * Robolectric's started-activity and permission shadows, and Settings.Secure. Because the screen
 * picks up outside changes by polling, tests that change settings or permissions wait with
 * waitUntil or a sleep before reading it again.
 */
package com.example.smileautomationhelper.v2

import android.Manifest
import android.content.ComponentName
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun launcherStartsStatusScreenWithTitleAndVersion() {
        val texts = AppDriver.texts(AppDriver.launchMain())
        assertTrue(texts.toString(), "사진전송 자동화 V2" in texts)
        assertTrue(texts.toString(), "v2.0.0" in texts)
    }

    @Test
    fun automationButtonFlipsItsLabelAndThePersistedValue() {
        val activity = AppDriver.launchMain()
        val before = AppDriver.buttons(activity)
        // The toggle is found by position, as the button right after the accessibility button,
        // because its own label changes when clicked and cannot be searched for.
        val toggle = before.indexOf(MainActivityUiText.BUTTON_ACCESSIBILITY) + 1

        AppDriver.click(activity, before[toggle])

        assertNotEquals(before[toggle], AppDriver.buttons(activity)[toggle])
        // Initializing with the application context before reading makes the assertion check the
        // value LogRepository holds after loading, not just the screen.
        LogRepository.initialize(app)
        assertTrue(LogRepository.automationEnabled.value)
    }

    @Test
    fun loggedLineShowsAndClearButtonEmptiesTheList() {
        val activity = AppDriver.launchMain()
        // The line is added after launch, yet it must appear without a relaunch, so the screen
        // follows the repository live.
        LogRepository.addLog("[now] test_event key=1")
        assertTrue("[now] test_event key=1" in AppDriver.texts(activity))

        AppDriver.click(activity, MainActivityUiText.BUTTON_CLEAR_LOGS)

        val texts = AppDriver.texts(activity)
        assertFalse("[now] test_event key=1" in texts)
        assertTrue("기록된 로그가 없습니다." in texts)
    }

    @Test
    fun logViewerButtonStopsAutomationAndShowsWholeLog() {
        val activity = AppDriver.launchMain()
        LogRepository.setAutomationEnabled(app, true)
        repeat(25) { LogRepository.addLog("[now] line=$it") }

        AppDriver.click(activity, MainActivityUiText.BUTTON_VIEW_LOGS)

        // Opening the viewer must also switch automation off.
        assertFalse(LogRepository.automationEnabled.value)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(LogViewerActivity::class.java.name, started.component?.className)
        // The viewer is built from the intent that was actually started, so anything the main
        // screen put in it reaches the viewer.
        val viewer = Robolectric.buildActivity(LogViewerActivity::class.java, started).setup().get()
        val texts = AppDriver.texts(viewer)
        assertTrue(texts.toString(), "[now] line=24" in texts)
    }

    @Test
    fun accessibilityButtonOpensSettingsAndLineGoesOnceServiceIsEnabled() {
        val activity = AppDriver.launchMain()
        AppDriver.click(activity, MainActivityUiText.BUTTON_ACCESSIBILITY)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertTrue("접근성 권한: 필요" in AppDriver.texts(activity))

        val other = ComponentName("com.other.app", "com.other.app.Service").flattenToString()
        val own = ComponentName(app, AutomationAccessibilityService::class.java).flattenToString()
        // The setting is a colon-separated list of flattened component names; with only another
        // app's service listed, the "필요" line must stay after at least one poll.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, other)
        Thread.sleep(1_500) // MainScreen polls once a second
        assertTrue("접근성 권한: 필요" in AppDriver.texts(activity))

        // Here the app's own service is second in the list, so the check must search the list, not
        // compare the whole value.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "$other:$own")
        AppDriver.waitUntil { "접근성 권한: 필요" !in AppDriver.texts(activity) }
    }

    @Test
    fun mediaButtonRequestsImagePermissionAndGoesOnceGranted() {
        val activity = AppDriver.launchMain()
        val before = AppDriver.texts(activity)
        AppDriver.click(activity, MainActivityUiText.BUTTON_MEDIA_PERMISSION)
        val requested = shadowOf(activity).lastRequestedPermission.requestedPermissions
        // Exactly one permission, READ_MEDIA_IMAGES, is requested.
        assertEquals(listOf(Manifest.permission.READ_MEDIA_IMAGES), requested.toList())

        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)

        AppDriver.waitUntil { MainActivityUiText.BUTTON_MEDIA_PERMISSION !in AppDriver.texts(activity) }
        // Granting must remove exactly two texts, the button label being one of them.
        assertEquals(before.size - 2, AppDriver.texts(activity).size)
    }
}
