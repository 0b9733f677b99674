/*
 * Shows an empty state as two stacked lines of text, the title above the message, both centred
 * across the full width.
 */
package com.bririro.app.ui.components.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.ui.design.AppColors

/** A centred title and message where a list has nothing to show. */
@Composable
fun AppMessageState(title: String, message: String) {
    // Full width is what lets CenterHorizontally centre the text; the 8dp gap separates title from
    // message, and the 32dp padding keeps both off the surrounding edges.
    Column(
        Modifier.fillMaxWidth().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = AppColors.textPrimary, style = MaterialTheme.typography.titleMedium)
        Text(message, color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}
