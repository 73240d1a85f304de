/*
 * Drives AutomationEngine through the real service with node trees built from Robolectric shadows,
 * and checks the published state, the clicks on the nodes and the global actions. Every screen
 * change goes through show, which sends two events, so the engine both sees the screen and acts on
 * it.
 */
package com.example.smileautomationhelper.v2

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The photo-send automation, driven through the service with node trees built here. */
@RunWith(RobolectricTestRunner::class)
class AutomationEngineTest {
    private val gallery = "com.sec.android.gallery3d"
    /**
     * JUnit creates a new instance for each test, so each test gets its own connected service.
     */
    private val service = AppDriver.startService()

    private fun node(text: String? = null, clickable: Boolean = false, vararg children: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.obtain().apply {
            this.text = text
            isClickable = clickable
            // Shadow addChild links parent and child, which both the tree walk and clickTarget
            // use.
            children.forEach { shadowOf(this).addChild(it) }
        }

    /**
     * The service reads the package from the root, so the window's package is what detection sees.
     */
    private fun window(packageName: String, vararg children: AccessibilityNodeInfo) =
        node(null, false, *children).apply { this.packageName = packageName }

    /** Shows [root] and sends events until the changed screen has settled. */
    private fun show(root: AccessibilityNodeInfo) {
        shadowOf(service).setRootInActiveWindow(root)
        // The first event records the changed screen and its time. The second comes 300 ms later
        // on the engine's clock and is the one that acts, given a settle delay no longer than
        // that.
        repeat(2) {
            service.onAccessibilityEvent(AccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED))
            AppDriver.settle(300)
        }
    }

    /**
     * Robolectric records each performAction call on the node's shadow.
     */
    private fun clicked(node: AccessibilityNodeInfo) =
        AccessibilityNodeInfo.ACTION_CLICK in shadowOf(node).performedActions

    private fun photoSendScreen(galleryButton: AccessibilityNodeInfo) =
        window(Constants.SMILE_PACKAGE, node("사진 전송"), galleryButton)

    @Test
    fun oneRunThroughAllScreensEndsInSuccess() {
        // Switched on before the first event, so the engine leaves IDLE at once.
        LogRepository.setAutomationEnabled(RuntimeEnvironment.getApplication(), true)
        val galleryButton = node("갤러리", clickable = true)
        // A clickable album around the recent-items text, so detection reads this window as the
        // gallery tab and the click goes to the album.
        val recentAlbum = node(null, true, node("최근 항목"))
        val firstThumbnail = node(null, true)
        val secondThumbnail = node(null, true)

        show(window(Constants.SMILE_PACKAGE, node("배달완료")))
        assertEquals(AutomationState.WAIT_FOR_PHOTO_SEND_SCREEN, LogRepository.currentState.value)
        show(photoSendScreen(galleryButton))
        assertTrue(clicked(galleryButton))
        assertEquals(AutomationState.WAIT_FOR_GALLERY_SCREEN, LogRepository.currentState.value)
        show(window(gallery, node("갤러리"), recentAlbum))
        assertTrue(LogRepository.galleryScreen.value)
        assertTrue(clicked(recentAlbum))
        // Here the title has no clickable ancestor, so it marks the recent-items screen; the
        // thumbnails come after it in tree order.
        show(window(gallery, node("최근 항목"), node(null, false, firstThumbnail, secondThumbnail)))
        assertTrue(LogRepository.recentItemsScreen.value)
        assertTrue(clicked(firstThumbnail))
        // Only the first clickable node after the title is clicked.
        assertFalse(clicked(secondThumbnail))
        assertEquals(AutomationState.WAIT_FOR_RETURN_TO_SMILE, LogRepository.currentState.value)

        val secondGalleryButton = node("갤러리", clickable = true)
        // Returning to photo send completes the run. The new state waits for delivery complete, so
        // the new gallery button is not clicked.
        show(photoSendScreen(secondGalleryButton))
        assertEquals(AutomationState.WAIT_FOR_DELIVERY_COMPLETE_SCREEN, LogRepository.currentState.value)
        assertTrue(LogRepository.lastSuccessTime.value.isNotBlank())
        assertEquals("PHOTO_SEND_SCREEN", LogRepository.detectedScreenName.value)
        assertTrue(LogRepository.photoSendScreen.value && LogRepository.smileForeground.value)
        assertFalse(clicked(secondGalleryButton))
    }

    @Test
    fun automationOffDetectsButNeverClicks() {
        // Automation is never switched on here, so the switch keeps the off value initialize read
        // from preferences that hold no key.
        val galleryButton = node("갤러리", clickable = true)
        show(window(Constants.SMILE_PACKAGE, node("배달완료")))
        show(photoSendScreen(galleryButton))

        assertEquals("PHOTO_SEND_SCREEN", LogRepository.detectedScreenName.value)
        assertEquals(AutomationState.IDLE, LogRepository.currentState.value)
        assertFalse(clicked(galleryButton))
    }

    @Test
    fun screenThatNeverComesEndsInErrorRecovery() {
        LogRepository.setAutomationEnabled(RuntimeEnvironment.getApplication(), true)
        val galleryButton = node("갤러리", clickable = true)
        show(window(Constants.SMILE_PACKAGE, node("배달완료")))
        show(photoSendScreen(galleryButton))

        // Each round lets more than CLICK_TIMEOUT_MS pass. The first two rounds retry the gallery
        // click, and the third exceeds MAX_RETRIES and calls fail; the second event of each round
        // only waits.
        repeat(3) {
            AppDriver.settle(6_000)
            show(photoSendScreen(galleryButton))
        }

        assertEquals(AutomationState.ERROR_RECOVERY, LogRepository.currentState.value)
        assertTrue(LogRepository.lastFailureReason.value.contains("WAIT_FOR_GALLERY_SCREEN"))
        // fail presses BACK once; later events in ERROR_RECOVERY press nothing.
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(service).globalActionsPerformed)
        // The first click plus two retries.
        assertEquals(3, shadowOf(galleryButton).performedActions.size)
    }
}
