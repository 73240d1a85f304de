/*
 * Immutable holder for one update: a positive version code, display name and HTTPS APK link.
 */
package com.example.smileautomationhelper.v2

data class AppUpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val apkUrl: String
)
