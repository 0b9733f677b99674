/*
 * Provides one composable label lambda for a BoxScope button and resolves its text from a string
 * resource, so the text follows the app's locale.
 */
package com.bririro.app.ui.screens.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.bririro.app.R

// Button label content used by the live TV settings components.
internal object SettingsLiveTvLabels {
    /**
     * Passes no color, so the Text takes the content color supplied by the enclosing container.
     */
    internal val changeLabel: @Composable BoxScope.() -> Unit = {
        Text(
            text = stringResource(R.string.settings_change),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            style = MaterialTheme.typography.labelMedium
        )
    }
}
