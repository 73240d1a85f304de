/*
 * Draws one titled Material card for a block of status text, with an optional slot for controls
 * below the lines.
 */
package com.example.smileautomationhelper.v2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A card with its title on top, then one Text per line, then any further content. */
@Composable
fun StatusCard(
    title: String,
    lines: List<String> = emptyList(),
    content: @Composable () -> Unit = {}
) {
    // Fills the width, so cards stacked in a column line up.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // Each line is its own Text, so an empty list shows only the title and the content.
            lines.forEach { line -> Text(line) }
            content()
        }
    }
}
