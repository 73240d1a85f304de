/*
 * Receives accessibility events and key events from the system and passes them to two helpers. For
 * each event, the foreground package and then the raw event go to CameraReturnController, and the
 * package with the active window's root goes to AutomationEngine, in that order. Everything later
 * relies on onCreate having set up the log store and both helpers first.
 */
package com.example.smileautomationhelper.v2

import android.accessibilityservice.AccessibilityService
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * Feeds every event to CameraReturnController (camera return) and AutomationEngine (photo-send
 * automation). Key events are watched for the volume-down shutter but never consumed.
 */
class AutomationAccessibilityService : AccessibilityService() {
    private lateinit var cameraReturnController: CameraReturnController
    private lateinit var automationEngine: AutomationEngine

    override fun onCreate() {
        super.onCreate()
        // Loads the saved log and the automation switch before either helper is built, so the
        // first event already sees the user's setting.
        LogRepository.initialize(this)
        cameraReturnController = CameraReturnController(this, Handler(Looper.getMainLooper()))
        automationEngine = AutomationEngine(this)
    }

    override fun onServiceConnected() {
        super.onServiceConnected()
        cameraReturnController.onServiceConnected()
        LogRepository.addLog("[${LogRepository.nowText()}] accessibility_service_connected")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event == null) return
        val root = rootInActiveWindow
        // The root's package comes first; the event's package is the fallback when there is no
        // root, and an empty string is used when neither is known.
        val packageName = root?.packageName?.toString() ?: event.packageName?.toString().orEmpty()

        cameraReturnController.onPackageSeen(packageName)
        cameraReturnController.onAccessibilityEvent(event)
        automationEngine.onAccessibilityEvent(packageName, root)
    }

    override fun onKeyEvent(event: KeyEvent?): Boolean {
        cameraReturnController.onHardwareKeyEvent(event)
        return false
    }

    override fun onInterrupt() {
    }

    override fun onDestroy() {
        cameraReturnController.onDestroy()
        super.onDestroy()
    }
}
