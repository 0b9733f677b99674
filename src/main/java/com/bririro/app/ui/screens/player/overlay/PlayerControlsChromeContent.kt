package com.bririro.app.ui.screens.player.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors

/** The control row: Close, and for live TV the channel list and recent channels; diagnostics. */
@Composable
internal fun PlayerControlsChrome(
    isLive: Boolean,
    onClose: () -> Unit,
    onChannels: () -> Unit,
    onRecent: () -> Unit,
    onDiagnostics: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(modifier.padding(32.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Surface(
            onClick = onClose,
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = AppColors.surfaceElevated,
                contentColor = Color.White,
                focusedContainerColor = AppColors.brand,
                focusedContentColor = Color.White,
            ),
            content = `ComposableSingletons$PlayerControlsChromeKt`.`lambda$1547883772`,
        )
        if (isLive) {
            Button(onClick = onChannels) { Text(stringResource(R.string.player_channel_list_title)) }
            Button(onClick = onRecent) { Text(stringResource(R.string.player_recent_channels)) }
        }
        Button(onClick = onDiagnostics) { Text(stringResource(R.string.player_action_diagnostics)) }
    }
}
