/*
 * Shows at most one prompt panel over the player, chosen from four view-model state flows: a
 * sleep-timer warning, an up-next auto-play countdown, or a resume prompt. PlayerSystemOverlays
 * collects the flows, picks one branch by priority and wires each button to a view-model action.
 * Button labels come from PlayerSystemOverlayLabels. PromptButton gives the prompt buttons their
 * resting and focused colors.
 */
package com.bririro.app.ui.screens.player.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.screens.player.PlayerViewModel

/** The sleep timer warning, the resume prompt and the up-next auto-play, whichever is due. */
@Composable
internal fun PlayerSystemOverlays(viewModel: PlayerViewModel, modifier: Modifier = Modifier) {
    // Each collectAsState recomposes this overlay when its flow emits, so a panel appears or
    // disappears as soon as the view model changes the value.
    val timerWarning by viewModel.sleepTimerWarning.collectAsState()
    val resume by viewModel.resumePrompt.collectAsState()
    val countdown by viewModel.autoPlayCountdownSeconds.collectAsState()
    val upNext by viewModel.upNext.collectAsState()
    // This panel styling is shared by every branch. The 0.92 alpha lets the video show faintly
    // behind the panel, and the countdown and resume branches add a fixed 360.dp width on top.
    val panel = modifier.background(AppColors.canvas.copy(alpha = 0.92f), RoundedCornerShape(16.dp)).padding(24.dp)
    // Branches are tested in order. The timer warning wins over a running countdown, and the
    // countdown wins over a resume prompt. When all three are false or null, nothing is drawn.
    when {
        timerWarning -> Column(panel, verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.player_timer_warning_idle), color = Color.White)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = viewModel::extendSleepTimer, content = PlayerSystemOverlayLabels.extendSleepTimerLabel)
                Button(onClick = viewModel::disableSleepTimer, content = PlayerSystemOverlayLabels.disableSleepTimerLabel)
            }
        }
        countdown != null -> Column(panel.width(360.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.player_up_next), color = AppColors.brand, style = MaterialTheme.typography.labelMedium)
            // If no up-next item is set, the title is blank, but the countdown panel still shows.
            Text(upNext?.title.orEmpty(), color = Color.White, style = MaterialTheme.typography.titleMedium)
            // countdown is known to be non-null in this branch, but a delegated local cannot be
            // smart-cast, so the 0 fallback is there only to satisfy the type.
            Text(stringResource(R.string.player_auto_play_countdown, countdown ?: 0), color = AppColors.textTertiary)
            PromptButton(viewModel::playUpNext, PlayerSystemOverlayLabels.playNowLabel)
            PromptButton(viewModel::cancelAutoPlay, PlayerSystemOverlayLabels.cancelAutoPlayLabel)
        }
        resume != null -> Column(panel.width(360.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.player_resume_title), color = Color.White, style = MaterialTheme.typography.titleMedium)
            PromptButton(viewModel::resumeFromPrompt, PlayerSystemOverlayLabels.resumeLabel)
            PromptButton(viewModel::startOver, PlayerSystemOverlayLabels.startOverLabel)
        }
    }
}

/**
 * A focusable surface used for the prompt buttons. It fills with the brand color when the D-pad
 * focuses it, and the caller's content sets its padding and alignment.
 */
@Composable
private fun PromptButton(onClick: () -> Unit, content: @Composable androidx.compose.foundation.layout.BoxScope.() -> Unit) {
    Surface(
        onClick = onClick,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = AppColors.surfaceElevated,
            contentColor = Color.White,
            focusedContainerColor = AppColors.brand,
            focusedContentColor = Color.White,
        ),
        content = content,
    )
}
