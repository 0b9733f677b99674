/*
 * Holds the close-button label as a BoxScope composable lambda, which fits the content slot of a
 * Box-based control.
 */
package com.bririro.app.ui.screens.player.overlay

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.bririro.app.R

internal object PlayerControlsChromeLabels {
    /**
     * White text with 18dp by 10dp padding, so the padding, not the parent, sets the touch area
     * around the text.
     */
    internal val closeLabel: @Composable BoxScope.() -> Unit = {
        Text(
            text = stringResource(R.string.player_close),
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
            color = Color.White
        )
    }
}
