/*
 * Renders the app's main status screen as a Compose layout: update information and actions come in
 * as parameters and callbacks, while automation state is read straight from the StateFlows on
 * LogRepository. The composable first starts LogRepository with the application context, then
 * collects its flows and polls the accessibility and media-permission checks once per second.
 * These values become text lines in several StatusCards inside one scrolling column, followed by
 * buttons that toggle automation, open settings, request permission, open the log viewer or clear
 * logs. Two private helpers at the end turn state enums and screen-name strings into display
 * labels.
 */
package com.example.smileautomationhelper.v2

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Update checks and downloads stay with the caller: this function only shows the values passed in
 * and calls the given callbacks, so the caller must send new arguments for the update card to
 * change.
 */
@Composable
fun MainScreen(
    currentVersionLabel: String,
    updateInfo: AppUpdateInfo?,
    updateStatusText: String?,
    downloadProgress: Int,
    isCheckingUpdate: Boolean,
    isDownloadingUpdate: Boolean,
    onCheckUpdateClick: () -> Unit,
    onStartDownloadClick: () -> Unit,
    onInstallDownloadedApkClick: () -> Unit
) {
    // The current context is used for permission checks, starting activities and the permission
    // request; LogRepository calls get its application context instead.
    val context = LocalContext.current

    // With the key Unit, this runs once each time MainScreen enters composition, not on every
    // recomposition, so recomposition does not call initialize again.
    LaunchedEffect(Unit) {
        LogRepository.initialize(context.applicationContext)
    }

    // collectAsState() with no initial value works only on StateFlow, so each of these has a
    // current value at once and recomposes the screen when LogRepository emits.
    val automationEnabled by LogRepository.automationEnabled.collectAsState()
    val currentState by LogRepository.currentState.collectAsState()
    val lastSuccessTime by LogRepository.lastSuccessTime.collectAsState()
    val lastFailureReason by LogRepository.lastFailureReason.collectAsState()
    val logs by LogRepository.logs.collectAsState()
    val smileForeground by LogRepository.smileForeground.collectAsState()
    val photoSendScreen by LogRepository.photoSendScreen.collectAsState()
    val galleryScreen by LogRepository.galleryScreen.collectAsState()
    val recentItemsScreen by LogRepository.recentItemsScreen.collectAsState()
    val currentPackage by LogRepository.currentPackage.collectAsState()
    val detectedScreenName by LogRepository.detectedScreenName.collectAsState()

    // The initial value is computed synchronously so the first frame is already correct; the loop
    // then polls every 1000 ms because a change made in system settings is picked up only by
    // polling here, and the coroutine is cancelled when the screen leaves composition.
    val accessibilityEnabled by produceState(initialValue = isAccessibilityServiceEnabled(context)) {
        while (true) {
            value = isAccessibilityServiceEnabled(context)
            delay(1000)
        }
    }

    // Same one-second polling as above, so granting media permission hides its button and status
    // line within about a second.
    val mediaPermissionGranted by produceState(initialValue = isMediaPermissionGranted(context)) {
        while (true) {
            value = isMediaPermissionGranted(context)
            delay(1000)
        }
    }

    // Placeholder labels are shown as-is; real versions are shortened to "v<name>".
    val versionLabel = when (currentVersionLabel) {
        "Checking version...",
        "Version unavailable",
        "\ubc84\uc804 \ud655\uc778 \uc911.",
        "\ubc84\uc804 \ud655\uc778 \uc2e4\ud328" -> currentVersionLabel
        else -> "v" + currentVersionLabel.substringBefore(" (").trim()
    }

    // Blank status text counts as absent: with no check, no download, null updateInfo and
    // updateStatusText of "  ", the card is not shown at all.
    val showUpdateCard = isCheckingUpdate || isDownloadingUpdate || updateInfo != null ||
        !updateStatusText.isNullOrBlank()

    // listOfNotNull drops the permission lines whose permission is granted, so the card shows 6 to
    // 8 lines; blank repository strings are replaced by a fixed placeholder through ifBlank.
    val statusLines = listOfNotNull(
        if (!accessibilityEnabled) "\uc811\uadfc\uc131 \uad8c\ud55c: \ud544\uc694" else null,
        if (!mediaPermissionGranted) "\ubbf8\ub514\uc5b4 \uad8c\ud55c: \ud544\uc694" else null,
        "\uc790\ub3d9\ud654 \uc0c1\ud0dc: ${if (automationEnabled) "\uc2e4\ud589 \uc911" else "\uc911\uc9c0\ub428"}",
        "\ud604\uc7ac \uc0c1\ud0dc: ${displayStateName(currentState)}",
        "\uac10\uc9c0 \ud654\uba74: ${displayScreenName(detectedScreenName)}",
        "\ud604\uc7ac \ud328\ud0a4\uc9c0: ${currentPackage.ifBlank { "(\uc5c6\uc74c)" }}",
        "\ub9c8\uc9c0\ub9c9 \uc131\uacf5: ${lastSuccessTime.ifBlank { "(\uc5c6\uc74c)" }}",
        "\ub9c8\uc9c0\ub9c9 \uc2e4\ud328: ${lastFailureReason.ifBlank { "(\uc5c6\uc74c)" }}"
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("\uc0ac\uc9c4\uc804\uc1a1 \uc790\ub3d9\ud654 V2")
                        Text(versionLabel, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(12.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (showUpdateCard) {
                StatusCard(
                    title = "\uc5c5\ub370\uc774\ud2b8"
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("\ud604\uc7ac \ubc84\uc804: $currentVersionLabel")
                        if (!updateStatusText.isNullOrBlank()) {
                            Text(updateStatusText)
                        }
                        if (isCheckingUpdate) {
                            Text("\uc5c5\ub370\uc774\ud2b8 \ud655\uc778 \uc911...")
                        }
                        if (isDownloadingUpdate) {
                            // Progress is read as a percentage: downloadProgress 45 becomes 0.45
                            // of the bar's width.
                            LinearProgressIndicator(
                                progress = { downloadProgress / 100f },
                                modifier = Modifier.fillMaxWidth()
                            )
                            Text("\ub2e4\uc6b4\ub85c\ub4dc \uc9c4\ud589\ub960: $downloadProgress%")
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Disabled while a check or download is running, so a second check
                            // cannot start over the first.
                            Button(
                                onClick = onCheckUpdateClick,
                                enabled = !isCheckingUpdate && !isDownloadingUpdate,
                                modifier = Modifier.weight(1f)
                            ) {
                                Text(MainActivityUiText.BUTTON_CHECK_UPDATE)
                            }
                            // This button has no enabled condition, so it can be pressed in any
                            // update state.
                            Button(
                                onClick = onInstallDownloadedApkClick,
                                modifier = Modifier.weight(1f)
                            ) {
                                Text(MainActivityUiText.BUTTON_INSTALL_DOWNLOADED_APK)
                            }
                        }
                        // updateInfo is a parameter, so the null check smart-casts it and
                        // versionName can be read directly.
                        if (updateInfo != null) {
                            Button(
                                onClick = onStartDownloadClick,
                                enabled = !isCheckingUpdate && !isDownloadingUpdate,
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // The download label is built from the new version's name; the
                                // button is disabled during checking or downloading, like the
                                // check button.
                                Text("${updateInfo.versionName} \ub2e4\uc6b4\ub85c\ub4dc")
                            }
                        }
                    }
                }
            }

            StatusCard(
                title = "\uae30\ubcf8 \uc0c1\ud0dc",
                lines = statusLines
            )

            StatusCard(
                title = "\ud654\uba74 \uac10\uc9c0",
                lines = listOf(
                    "\uc2a4\ub9c8\uc77c \ub9c8\uc2a4\ud130 \ud45c\uc2dc: ${if (smileForeground) "\uc608" else "\uc544\ub2c8\uc624"}",
                    "\uc0ac\uc9c4 \uc804\uc1a1 \ud654\uba74: ${if (photoSendScreen) "\uc608" else "\uc544\ub2c8\uc624"}",
                    "\uac24\ub7ec\ub9ac \ud654\uba74: ${if (galleryScreen) "\uc608" else "\uc544\ub2c8\uc624"}",
                    "\ucd5c\uadfc \ud56d\ubaa9 \ud654\uba74: ${if (recentItemsScreen) "\uc608" else "\uc544\ub2c8\uc624"}"
                )
            )

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Button(
                    onClick = { openAccessibilitySettings(context) },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(MainActivityUiText.BUTTON_ACCESSIBILITY)
                }

                // Writes the opposite of the collected value; the label below changes only after
                // LogRepository's flow emits the new state.
                Button(
                    onClick = { LogRepository.setAutomationEnabled(context.applicationContext, !automationEnabled) },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(if (automationEnabled) "\uc790\ub3d9\ud654 \uc911\uc9c0" else "\uc790\ub3d9\ud654 \uc2dc\uc791")
                }
            }

            // The permission request needs a ComponentActivity; if the composition's context is
            // anything else, the click does nothing.
            if (!mediaPermissionGranted) {
                Button(
                    onClick = {
                        (context as? ComponentActivity)?.let { activity ->
                            requestMediaPermissionIfNeeded(activity)
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(MainActivityUiText.BUTTON_MEDIA_PERMISSION)
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Automation is turned off before the log viewer starts, so opening the logs
                // always stops it.
                Button(
                    onClick = {
                        LogRepository.setAutomationEnabled(context.applicationContext, false)
                        context.startActivity(Intent(context, LogViewerActivity::class.java))
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(MainActivityUiText.BUTTON_VIEW_LOGS)
                }

                Button(
                    onClick = { LogRepository.clearLogs() },
                    modifier = Modifier.weight(1f)
                ) {
                    Text(MainActivityUiText.BUTTON_CLEAR_LOGS)
                }
            }

            StatusCard(
                title = "\ucd5c\uadfc \ub85c\uadf8 (20\uac1c)"
            ) {
                // An empty log list shows a centered message instead of an empty LazyColumn.
                if (logs.isEmpty()) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text("\uae30\ub85d\ub41c \ub85c\uadf8\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.")
                    }
                } else {
                    // The fixed 320 dp height is needed because a LazyColumn nested in a
                    // vertically scrolling Column gets unbounded height and Compose throws at
                    // layout; it also gives the log list its own scroll.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(320.dp)
                    ) {
                        items(logs) { line ->
                            Text(text = line)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The when is used as an expression with no else branch, so it must cover every AutomationState
 * value; adding a new one will not compile until it gets a label here.
 */
private fun displayStateName(state: AutomationState): String {
    return when (state) {
        AutomationState.IDLE -> "대기"
        AutomationState.WAIT_FOR_DELIVERY_COMPLETE_SCREEN -> "배달완료 화면 대기"
        AutomationState.WAIT_FOR_PHOTO_SEND_SCREEN -> "사진 전송 화면 대기"
        AutomationState.WAIT_FOR_GALLERY_SCREEN -> "갤러리 화면 대기"
        AutomationState.WAIT_FOR_RECENT_ITEMS_SCREEN -> "최근 항목 화면 대기"
        AutomationState.WAIT_FOR_RETURN_TO_SMILE -> "스마일 복귀 대기"
        AutomationState.ERROR_RECOVERY -> "오류 복구"
    }
}

/**
 * Matching is on exact, case-sensitive strings; any name not listed, such as "FOO", is returned
 * unchanged rather than mapped to the unknown label.
 */
private fun displayScreenName(screenName: String): String {
    return when (screenName) {
        "DELIVERY_COMPLETE_SCREEN" -> "배달완료 화면"
        "PHOTO_SEND_SCREEN" -> "사진 전송 화면"
        "GALLERY_TAB_SCREEN" -> "갤러리 탭 화면"
        "RECENT_ITEMS_SCREEN" -> "최근 항목 화면"
        "HELPER_APP" -> "도우미 앱"
        "ROOT_NULL" -> "루트 없음"
        "UNKNOWN" -> "알 수 없음"
        else -> screenName
    }
}
