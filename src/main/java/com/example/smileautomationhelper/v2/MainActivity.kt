/*
 * Runs the self-update flow behind MainScreen: check, download and install, each started by a
 * callback the screen receives. The fields are Compose state, so assigning them recomposes the
 * screen. Work on background threads writes them only inside runOnUiThread. isCheckingUpdate and
 * isDownloadingUpdate keep a check and a download from running at the same time.
 */
package com.example.smileautomationhelper.v2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.pm.PackageInfoCompat
import kotlin.concurrent.thread

/**
 * Hosts MainScreen and owns the self-update state. The update check runs once at start-up, since
 * the check button lives inside the update card, which shows only once a check ran.
 */
class MainActivity : ComponentActivity() {
    private var currentVersionLabel by mutableStateOf("Checking version...")
    /**
     * Stays 0 when the package info cannot be read, so any update from the server then counts as
     * newer.
     */
    private var installedVersionCode = 0L
    private var updateInfo by mutableStateOf<AppUpdateInfo?>(null)
    private var updateStatusText by mutableStateOf<String?>(null)
    private var downloadProgress by mutableIntStateOf(0)
    private var isCheckingUpdate by mutableStateOf(false)
    private var isDownloadingUpdate by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadVersionLabel()

        setContent {
            MaterialTheme {
                MainScreen(
                    currentVersionLabel = currentVersionLabel,
                    updateInfo = updateInfo,
                    updateStatusText = updateStatusText,
                    downloadProgress = downloadProgress,
                    isCheckingUpdate = isCheckingUpdate,
                    isDownloadingUpdate = isDownloadingUpdate,
                    onCheckUpdateClick = ::checkForUpdate,
                    onStartDownloadClick = ::startDownload,
                    onInstallDownloadedApkClick = ::installDownloadedApk
                )
            }
        }

        checkForUpdate()
    }

    private fun loadVersionLabel() {
        currentVersionLabel = try {
            val info = packageManager.getPackageInfo(packageName, 0)
            installedVersionCode = PackageInfoCompat.getLongVersionCode(info)
            "${info.versionName} ($installedVersionCode)"
        } catch (e: Exception) {
            "Version unavailable"
        }
    }

    private fun checkForUpdate() {
        // A second tap while a check or a download is running is ignored.
        if (isCheckingUpdate || isDownloadingUpdate) return
        isCheckingUpdate = true

        // Network work stays off the main thread; the result comes back through runOnUiThread.
        thread(name = "update-check") {
            // Any exception becomes null, which picks the failure message below.
            val info = try {
                AppUpdateManager.fetchUpdateInfo()
            } catch (e: Exception) {
                null
            }

            runOnUiThread {
                isCheckingUpdate = false
                // Only a strictly higher versionCode is offered. Example: with 200 installed, a
                // server code of 201 keeps the info; a server code of 200 clears it and picks the
                // last status text.
                updateInfo = info?.takeIf { it.versionCode > installedVersionCode }
                updateStatusText = when {
                    info == null -> "업데이트 확인에 실패했습니다."
                    // Reads the updateInfo set just above, on the same thread.
                    updateInfo != null -> "새 버전 ${info.versionName}이(가) 있습니다."
                    else -> "최신 버전입니다."
                }
            }
        }
    }

    private fun startDownload() {
        // Does nothing until a check has found a newer version.
        val info = updateInfo ?: return
        if (isCheckingUpdate || isDownloadingUpdate) return
        isDownloadingUpdate = true
        // Progress restarts from zero for each download.
        downloadProgress = 0

        thread(name = "update-download") {
            val file = try {
                // Each progress value is handed to the main thread before it touches Compose
                // state.
                AppUpdateManager.downloadApkFile(this, info.apkUrl, info.versionName) { progress ->
                    runOnUiThread { downloadProgress = progress }
                }
            } catch (e: Exception) {
                null
            }

            runOnUiThread {
                isDownloadingUpdate = false
                // A null file, which comes from an exception, gives the failure message.
                updateStatusText = if (file != null) {
                    "다운로드 완료: ${file.name}"
                } else {
                    "다운로드에 실패했습니다."
                }
            }
        }
    }

    private fun installDownloadedApk() {
        // A found update is needed, since both the file lookup and the versionCode come from it.
        val info = updateInfo
        if (info == null) {
            updateStatusText = "설치할 업데이트가 없습니다. 업데이트를 먼저 확인해 주세요."
            return
        }

        // Looks up the file a previous download saved under this versionName.
        val apkFile = AppUpdateManager.getDownloadedApkFile(this, info.versionName)
        // A null result is shown as the installer-opened message, and any other string is shown as
        // the status. The activity's own preferences are passed through.
        updateStatusText = AppUpdateManager.installDownloadedApk(
            activity = this,
            prefs = getPreferences(MODE_PRIVATE),
            apkFile = apkFile,
            versionCode = info.versionCode
        ) ?: "설치 화면을 열었습니다."
    }
}
