/*
 * Supplies two composable label lambdas for BoxScope buttons in the speed test card, each
 * resolving its text from a string resource during composition. Both use the same padding, the
 * theme's secondary color and labelMedium, so they render at matching sizes. Only the string
 * differs.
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
import com.bririro.app.ui.theme.secondary

// Button label contents used by the internet speed test card.
internal object SettingsSpeedTestLabels {
    /**
     * stringResource runs inside the lambda, so the text is read again on each composition and
     * tracks configuration changes.
     */
    internal val applyWifiLabel: @Composable BoxScope.() -> Unit = {
        Text(
            text = stringResource(
                R.string.settings_speed_test_apply_wifi
            ),
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = secondary,
            style = MaterialTheme.typography.labelMedium
        )
    }

    /**
     * Styled exactly like applyWifiLabel. Styling changes made to only one of them would make the
     * pair differ in size or color.
     */
    internal val applyEthernetLabel: @Composable BoxScope.() -> Unit = {
        Text(
            text = stringResource(
                R.string.settings_speed_test_apply_ethernet
            ),
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            color = secondary,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
