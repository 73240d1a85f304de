/*
 * Keeps one process-wide copy of the automation switch, the log and the live screen status, each
 * published as a StateFlow for Compose screens to collect. The service writes screen and state
 * updates, and the activities read them and toggle the switch. initialize must run before logging,
 * since until then lines are kept in memory only.
 */
package com.example.smileautomationhelper.v2

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * State shared by the activities and the accessibility service, which run in one process. The
 * automation switch is kept in SharedPreferences and the whole log in a file under filesDir; the
 * rest is what the service sees now and is not kept.
 */
object LogRepository {
    private const val PREFS_NAME = "automation_prefs"
    private const val KEY_AUTOMATION_ENABLED = "automation_enabled"
    private const val LOG_FILE_NAME = "automation_log.txt"
    private const val RECENT_LOG_COUNT = 20

    private var logFile: File? = null
    /**
     * Oldest first, as in the file; publishLogs reverses it for display.
     */
    private val lines = mutableListOf<String>()

    /**
     * Off until initialize reads the saved value.
     */
    private val _automationEnabled = MutableStateFlow(false)
    val automationEnabled: StateFlow<Boolean> = _automationEnabled
    private val _currentState = MutableStateFlow(AutomationState.IDLE)
    val currentState: StateFlow<AutomationState> = _currentState
    private val _lastSuccessTime = MutableStateFlow("")
    val lastSuccessTime: StateFlow<String> = _lastSuccessTime
    private val _lastFailureReason = MutableStateFlow("")
    val lastFailureReason: StateFlow<String> = _lastFailureReason

    /** The newest 20 lines, newest first. */
    private val _logs = MutableStateFlow<List<String>>(emptyList())
    val logs: StateFlow<List<String>> = _logs

    /** The whole log, newest first, for the log viewer. */
    private val _allLogs = MutableStateFlow<List<String>>(emptyList())
    val allLogs: StateFlow<List<String>> = _allLogs

    private val _smileForeground = MutableStateFlow(false)
    val smileForeground: StateFlow<Boolean> = _smileForeground
    private val _photoSendScreen = MutableStateFlow(false)
    val photoSendScreen: StateFlow<Boolean> = _photoSendScreen
    private val _galleryScreen = MutableStateFlow(false)
    val galleryScreen: StateFlow<Boolean> = _galleryScreen
    private val _recentItemsScreen = MutableStateFlow(false)
    val recentItemsScreen: StateFlow<Boolean> = _recentItemsScreen
    private val _currentPackage = MutableStateFlow("")
    val currentPackage: StateFlow<String> = _currentPackage
    private val _detectedScreenName = MutableStateFlow("UNKNOWN")
    val detectedScreenName: StateFlow<String> = _detectedScreenName

    /** Loads what is kept; everything kept is written at once, so a repeated call changes nothing. */
    @Synchronized
    fun initialize(context: Context) {
        val appContext = context.applicationContext
        val file = File(appContext.filesDir, LOG_FILE_NAME)
        logFile = file
        // Clearing first keeps a repeated call from loading the file twice.
        lines.clear()
        if (file.exists()) {
            // Blank lines in the file are skipped.
            lines.addAll(file.readLines().filter { it.isNotBlank() })
        }
        publishLogs()
        // A missing key reads as off.
        _automationEnabled.value = prefs(appContext).getBoolean(KEY_AUTOMATION_ENABLED, false)
    }

    fun setAutomationEnabled(context: Context, enabled: Boolean) {
        // apply writes the preference in the background, while the flow changes at once, so
        // collectors see the new value before it is on disk.
        prefs(context.applicationContext).edit().putBoolean(KEY_AUTOMATION_ENABLED, enabled).apply()
        _automationEnabled.value = enabled
        addLog("[${nowText()}] automation_enabled=$enabled")
    }

    /**
     * Synchronized with initialize and clearLogs, so the list, the file and the published flows
     * stay consistent when callers on different threads log.
     */
    @Synchronized
    fun addLog(line: String) {
        lines.add(line)
        // Appends one line per call, so the file grows until clearLogs. Before initialize there is
        // no file, and the line stays in memory only.
        logFile?.appendText(line + "\n")
        publishLogs()
    }

    @Synchronized
    fun clearLogs() {
        lines.clear()
        // The next addLog creates the file again.
        logFile?.delete()
        publishLogs()
    }

    /**
     * Creates a new formatter on each call, because SimpleDateFormat keeps mutable state and is
     * not meant to be shared across threads.
     */
    fun nowText(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())

    fun setCurrentState(state: AutomationState) {
        _currentState.value = state
    }

    fun markSuccess() {
        // Only the latest success time is kept.
        _lastSuccessTime.value = nowText()
    }

    fun markFailure(reason: String) {
        _lastFailureReason.value = reason
    }

    /** The three screen flags follow the detected screen name. */
    fun updateScreen(packageName: String, screenName: String) {
        _currentPackage.value = packageName
        _smileForeground.value = Constants.isSmilePackage(packageName)
        _detectedScreenName.value = screenName
        _photoSendScreen.value = screenName == "PHOTO_SEND_SCREEN"
        _galleryScreen.value = screenName == "GALLERY_TAB_SCREEN"
        _recentItemsScreen.value = screenName == "RECENT_ITEMS_SCREEN"
    }

    private fun publishLogs() {
        // asReversed is a view, so toList copies it; a list that has already been published does
        // not change when later lines are added.
        val newestFirst = lines.asReversed().toList()
        _allLogs.value = newestFirst
        // Example: with 25 lines, logs gets the newest 20 and allLogs gets all 25.
        _logs.value = newestFirst.take(RECENT_LOG_COUNT)
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
