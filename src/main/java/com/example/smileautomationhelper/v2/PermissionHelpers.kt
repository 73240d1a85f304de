/*
 * Checks and requests what the automation needs: the accessibility service turned on in system
 * settings, and read access to images, whose permission name depends on the SDK.
 */
package com.example.smileautomationhelper.v2

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

private const val MEDIA_PERMISSION_REQUEST_CODE = 1001

/** True when this app's accessibility service is listed in Settings.Secure as enabled. */
fun isAccessibilityServiceEnabled(context: Context): Boolean {
    val ownService = ComponentName(context, AutomationAccessibilityService::class.java)
    val enabled = Settings.Secure.getString(
        context.contentResolver,
        Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
    ) ?: return false
    // The setting is a colon-separated list of flattened component names. Comparing ComponentName
    // objects also matches entries written in the short form with a leading dot.
    return enabled.split(':').any { ComponentName.unflattenFromString(it) == ownService }
}

fun openAccessibilitySettings(context: Context) {
    val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
    // Starting an activity from a context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK.
    if (context !is Activity) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(intent)
}

/** The image-reading permission of the running SDK. */
private fun mediaPermission(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
    // From Android 13 (TIRAMISU) images need READ_MEDIA_IMAGES; older versions use
    // READ_EXTERNAL_STORAGE.
    Manifest.permission.READ_MEDIA_IMAGES
} else {
    Manifest.permission.READ_EXTERNAL_STORAGE
}

fun isMediaPermissionGranted(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, mediaPermission()) == PackageManager.PERMISSION_GRANTED

fun requestMediaPermissionIfNeeded(activity: ComponentActivity) {
    // Asks only when the permission is not granted; the answer arrives in the activity's
    // permission-result callback.
    if (!isMediaPermissionGranted(activity)) {
        ActivityCompat.requestPermissions(activity, arrayOf(mediaPermission()), MEDIA_PERMISSION_REQUEST_CODE)
    }
}
