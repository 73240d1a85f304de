/*
 * Checks a remote JSON manifest for a newer build, downloads the APK it points to, and hands it to
 * the system package installer. Callers first get an AppUpdateInfo from fetchUpdateInfo, then pass
 * its apkUrl and versionName to downloadApkFile, and finally pass the returned file and
 * versionCode to installDownloadedApk. Download and install share one file location, built by
 * getDownloadedApkFile from the version name. The network calls block, so they must run off the
 * main thread.
 */
package com.example.smileautomationhelper.v2

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object AppUpdateManager {
    private const val VERSION_URL = "https://app-updates.example/v2/version.json"

    /**
     * Returns null on any non-2xx status or invalid manifest, while connection and JSON parse
     * failures propagate as exceptions to the caller.
     */
    fun fetchUpdateInfo(): AppUpdateInfo? {
        val connection = URL(VERSION_URL).openConnection() as HttpURLConnection

        connection.apply {
            connectTimeout = 10000
            readTimeout = 10000
            requestMethod = "GET"
            instanceFollowRedirects = true
        }

        return try {
            connection.connect()

            // The early return still passes through the finally block, so the connection is always
            // disconnected.
            if (connection.responseCode !in 200..299) {
                return null
            }

            val body = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)

            // Accept both camelCase and snake_case keys
            val versionCode = when {
                // optLong yields -1 when the value is not numeric, which the check below then
                // rejects like a missing key.
                json.has("versionCode") -> json.optLong("versionCode", -1L)
                json.has("version_code") -> json.optLong("version_code", -1L)
                else -> -1L
            }

            val versionName = when {
                json.has("versionName") -> json.optString("versionName", "")
                json.has("version_name") -> json.optString("version_name", "")
                else -> ""
            }

            val apkUrl = when {
                json.has("apkUrl") -> json.optString("apkUrl", "")
                json.has("apk_url") -> json.optString("apk_url", "")
                else -> ""
            }

            // An update is accepted only with a positive code and an https link, so a manifest
            // with versionCode 0 or an http APK URL yields null.
            if (versionCode <= 0L || apkUrl.isBlank() || !isHttpsUrl(apkUrl)) {
                null
            } else {
                // A blank name falls back to the code, e.g. code 42 becomes name "42".
                AppUpdateInfo(
                    versionCode = versionCode,
                    versionName = versionName.ifBlank { versionCode.toString() },
                    apkUrl = apkUrl
                )
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Malformed URLs make the URL constructor throw, which is reported as not https.
     */
    private fun isHttpsUrl(url: String): Boolean {
        return try {
            URL(url).protocol.equals("https", ignoreCase = true)
        } catch (e: Exception) {
            false
        }
    }

    fun getDownloadedApkFile(context: ComponentActivity, versionName: String): File {
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore, e.g. "1.2 beta/3" gives "1.2_beta_3", so the name cannot add path segments.
        val safeName = versionName.replace(Regex("[^a-zA-Z0-9._-]"), "_")

        // Falls back to internal storage when the app's external files directory is unavailable.
        val dir = context.getExternalFilesDir(
            Environment.DIRECTORY_DOWNLOADS
        ) ?: context.filesDir

        if (!dir.exists()) {
            dir.mkdirs()
        }

        return File(
            dir,
            "SmileAutomationHelper_${safeName}.apk"
        )
    }

    /**
     * Returns the written file, or null when the URL is not https, the status is not 2xx, or
     * reading or writing fails.
     */
    fun downloadApkFile(
        context: ComponentActivity,
        apkUrl: String,
        versionName: String,
        onProgress: (Int) -> Unit
    ): File? {
        if (!isHttpsUrl(apkUrl)) {
            return null
        }

        val targetFile = getDownloadedApkFile(
            context = context,
            versionName = versionName
        )

        // Clears any earlier file of the same version so that a failed run never leaves old bytes
        // mixed with new ones.
        if (targetFile.exists()) {
            targetFile.delete()
        }

        val connection = URL(apkUrl).openConnection() as HttpURLConnection

        connection.apply {
            connectTimeout = 15000
            readTimeout = 30000
            requestMethod = "GET"
            instanceFollowRedirects = true
        }

        return try {
            connection.connect()

            if (connection.responseCode !in 200..299) {
                return null
            }

            // Content length is -1 when the server sends none, in which case no intermediate
            // progress is reported, only the final 100.
            val totalSize = connection.contentLengthLong
            val buffer = ByteArray(8 * 1024)
            var copied = 0L

            connection.inputStream.use { input ->
                FileOutputStream(targetFile).use { output ->
                    while (true) {
                        val count = input.read(buffer)

                        if (count < 0) {
                            break
                        }

                        output.write(buffer, 0, count)
                        copied += count

                        if (totalSize > 0L) {
                            // Example: 4096 bytes copied of 16384 gives 409600 / 16384 = 25.
                            val progress = ((copied * 100L) / totalSize).toInt()
                            onProgress(progress.coerceIn(0, 100))
                        }
                    }

                    output.flush()
                }
            }

            onProgress(100)
            targetFile
        } catch (e: Exception) {
            e.printStackTrace()

            if (targetFile.exists()) {
                targetFile.delete()
            }

            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Returns null once the installer screen has been launched, otherwise a user-facing error
     * message.
     */
    fun installDownloadedApk(
        activity: ComponentActivity,
        prefs: SharedPreferences,
        apkFile: File,
        versionCode: Long
    ): String? {
        if (!apkFile.exists()) {
            return "설치할 APK 파일이 존재하지 않습니다."
        }

        // Without the unknown-sources permission, opens that settings page and returns a message;
        // the caller must call again after the user grants it.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
            )

            return "알 수 없는 앱 설치 권한을 먼저 허용해 주세요."
        }

        return try {
            // getUriForFile throws unless a FileProvider with this authority covers the file's
            // directory, which lands in the catch below.
            val authority = "${activity.packageName}.provider"

            val uri = FileProvider.getUriForFile(
                activity,
                authority,
                apkFile
            )

            // The pending path, version and opened flag are stored before the installer starts, so
            // the app can check the install outcome later.
            prefs.edit()
                .putString("pending_install_path", apkFile.absolutePath)
                .putLong("pending_install_version", versionCode)
                .putBoolean("installer_opened", true)
                .apply()

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(
                    uri,
                    "application/vnd.android.package-archive"
                )

                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            activity.startActivity(intent)

            null
        } catch (e: Exception) {
            e.printStackTrace()

            "설치 화면을 여는 중 오류가 발생했습니다."
        }
    }
}
