/*
 * Runs the self-update flow against a local HTTPS server that serves a written version.json and
 * APK. serve writes the files and starts UpdateServerStub, and it must run before launchMain,
 * because the tests expect the check to have run by the time the first screen is read. @After
 * closes whatever server is still open.
 */
package com.example.smileautomationhelper.v2

import android.content.Intent
import android.provider.Settings
import com.example.smileautomationhelper.v2.stubs.UpdateServerStub
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The self-update jobs against the update server stand-in of stubs/. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own empty folder.
     */
    private val site: File = Files.createTempDirectory("update-site").toFile()
    private var server: UpdateServerStub? = null

    private fun serve(versionCode: Int, apk: ByteArray) {
        File(site, "v2").mkdirs()
        File(site, "v2/app.apk").writeBytes(apk)
        // version_code 201 counts as newer and 200 as current; version_name 2.1.0 yields the
        // button label "2.1.0 다운로드".
        File(site, "v2/version.json").writeText(
            """{"version_code": $versionCode, "version_name": "2.1.0", "apk_url": "https://app-updates.example/v2/app.apk"}"""
        )
        // Uses the stub's default port 443.
        server = UpdateServerStub(site)
    }

    @After
    fun stopServer() {
        server?.close()
    }

    @Test
    fun newerVersionDownloadsAndOpensTheInstaller() {
        val apk = ByteArray(100_000) { it.toByte() }
        serve(201, apk)
        val activity = AppDriver.launchMain()

        // Install before any download: AppUpdateManager's own message.
        AppDriver.click(activity, MainActivityUiText.BUTTON_INSTALL_DOWNLOADED_APK)
        assertTrue("설치할 APK 파일이 존재하지 않습니다." in AppDriver.texts(activity))

        AppDriver.click(activity, "2.1.0 다운로드")
        // The download button turning enabled again marks the end of the download.
        AppDriver.waitUntil { AppDriver.isEnabled(activity, "2.1.0 다운로드") }
        assertArrayEquals(apk, AppUpdateManager.getDownloadedApkFile(activity, "2.1.0").readBytes())

        // Unknown sources not allowed yet: their settings open first.
        AppDriver.click(activity, MainActivityUiText.BUTTON_INSTALL_DOWNLOADED_APK)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        // Only once installs from unknown sources are allowed does the same button open the
        // installer.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        AppDriver.click(activity, MainActivityUiText.BUTTON_INSTALL_DOWNLOADED_APK)
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK is passed through a content URI whose authority is the package name plus
        // ".provider".
        assertEquals("${activity.packageName}.provider", installer.data?.authority)
    }

    @Test
    fun sameVersionIsUpToDateAndStoppedServerIsAFailure() {
        serve(200, ByteArray(10))
        val activity = AppDriver.launchMain()
        assertTrue("최신 버전입니다." in AppDriver.texts(activity))
        assertTrue(AppDriver.buttons(activity).none { it.endsWith("다운로드") })

        // Nulling the field keeps @After from closing the stopped server a second time.
        server?.close()
        server = null
        AppDriver.click(activity, MainActivityUiText.BUTTON_CHECK_UPDATE)
        // The check button re-enabling marks the failed request's end.
        AppDriver.waitUntil { AppDriver.isEnabled(activity, MainActivityUiText.BUTTON_CHECK_UPDATE) }
        assertTrue("업데이트 확인에 실패했습니다." in AppDriver.texts(activity))
    }
}
