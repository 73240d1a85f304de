/*
 * Runs the whole app once under Robolectric, with the update server serving a prepared site, and
 * prints the texts of the status screen.
 */
package com.example.smileautomationhelper.v2

import com.example.smileautomationhelper.v2.stubs.UpdateServerStub
import java.io.File
import java.nio.file.Files
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (not a test; JUnit only hosts Robolectric, the app's Android host
 * here): serves a newer version from the update server stand-in, starts the accessibility service
 * and MainActivity from the launcher intent, and prints the texts the status screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        // A fresh directory, so copyTo does not fail on an existing target.
        val site = Files.createTempDirectory("update-site").toFile()
        File(site, "v2").mkdirs()
        File("target/app.ap_").copyTo(File(site, "v2/app.apk"))
        File(site, "v2/version.json").writeText(
            """{"versionCode": 201, "versionName": "2.0.1", "apkUrl": "https://app-updates.example/v2/app.apk"}"""
        )
        // use closes the server when the block ends, also when it throws.
        UpdateServerStub(site).use {
            AppDriver.startService()
            // launchMain returns only after the start-up check, so the printed texts include its
            // result.
            AppDriver.texts(AppDriver.launchMain()).forEach(::println)
        }
    }
}
