/*
 * Holds five composable button-label lambdas. Each one draws a single Text inside a BoxScope, so a
 * button container can take it as its content. The label texts are fixed English strings, not
 * string resources. Padding, color and typography are chosen per action. No state is shared, and
 * each lambda reads the theme typography when it is composed.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.ui.theme.onSurfaceDim
import com.bririro.app.ui.theme.primary

// Button label contents used by the EPG source settings components.
internal object SettingsEpgSourceLabels {
    /**
     * Uses the theme's dimmed on-surface color, while the two delete labels below use a fixed
     * literal color.
     */
    internal val cancelLabel: @Composable BoxScope.() -> Unit = {
        Text(
            text = "Cancel",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = onSurfaceDim,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * Has the same padding, color and small label style as deleteLabel, so swapping between the
     * two keeps the button the same height. Only the text differs.
     */
    internal val confirmDeleteLabel: @Composable BoxScope.() -> Unit = {
        Text(
            text = "Confirm Delete",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color(0xFFEF5350),
            style = MaterialTheme.typography.labelSmall
        )
    }

    internal val deleteLabel: @Composable BoxScope.() -> Unit = {
        Text(
            text = "Delete",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            color = Color(0xFFEF5350),
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * Uses taller vertical padding (10dp instead of 6dp) and labelMedium, so this label renders
     * larger than the cancel and delete labels.
     */
    internal val browseLabel: @Composable BoxScope.() -> Unit = {
        Text(
            text = "Browse",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            color = primary,
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * Passes no typography style and only sets the weight to Medium, so the text falls back to the
     * ambient default text style.
     */
    internal val addSourceLabel: @Composable BoxScope.() -> Unit = {
        Text(
            text = "Add Source",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = Color(0xFF66BB6A),
            fontWeight = FontWeight.Medium
        )
    }
}
