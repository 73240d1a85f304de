/*
 * Shows every log line in a scrolling list and keeps it current while open. The list is collected
 * from LogRepository.allLogs, and each new line republishes it.
 */
package com.example.smileautomationhelper.v2

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shows the whole log, newest first like the main screen's recent-log card. */
class LogViewerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reloads the log file, which also covers opening this screen when nothing else in the
        // process has initialized the repository yet.
        LogRepository.initialize(applicationContext)

        setContent {
            MaterialTheme {
                // collectAsState recomposes on every addLog or clearLogs, so both the line count
                // in the title and the list follow the log.
                val lines by LogRepository.allLogs.collectAsState()
                Scaffold(
                    topBar = { TopAppBar(title = { Text("전체 로그 (${lines.size}줄)") }) }
                ) { innerPadding ->
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(innerPadding)
                            .padding(12.dp)
                    ) {
                        // An empty log shows one placeholder row instead of an empty list.
                        if (lines.isEmpty()) {
                            item { Text("표시할 로그가 없습니다.") }
                        }
                        items(lines) { line ->
                            Text(text = line)
                        }
                    }
                }
            }
        }
    }
}
