/*
 * Groups the button labels for the sleep-timer, resume and auto-play overlays as fixed composable
 * lambdas. The sleep-timer labels take a RowScope receiver, and the others take BoxScope. The
 * BoxScope labels fill the width and center their text, so the label stays centered however wide
 * the button is. Within each pair, the action meant to continue playback is bold and the other is
 * plain.
 */
package com.bririro.app.ui.screens.player.overlay

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

import com.bririro.app.R

internal object PlayerSystemOverlayLabels {
    /**
     * Plain text with no padding or color, so the enclosing row-based control supplies the
     * styling.
     */
    internal val extendSleepTimerLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.player_timer_extend_30))
    }

    /**
     * Styled the same as extendSleepTimerLabel, so both timer choices look equal.
     */
    internal val disableSleepTimerLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.player_timer_disable))
    }

    /**
     * Plain weight, while resumeLabel is bold, so resuming reads as the main choice. The text has
     * 12dp vertical padding.
     */
    internal val startOverLabel: @Composable BoxScope.() -> Unit = {
        Text(
            text = stringResource(R.string.player_resume_start_over),
            modifier = Modifier
                .padding(vertical = 12.dp)
                .fillMaxWidth(),
            color = Color.White,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Bold counterpart of startOverLabel with the same 12dp padding, so the two buttons have equal
     * height.
     */
    internal val resumeLabel: @Composable BoxScope.() -> Unit = {
        Text(
            text = stringResource(R.string.player_resume),
            modifier = Modifier
                .padding(vertical = 12.dp)
                .fillMaxWidth(),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Uses 10dp vertical padding, less than the resume pair's 12dp, and bold to mark playing now
     * as the main action.
     */
    internal val playNowLabel: @Composable BoxScope.() -> Unit = {
        Text(
            text = stringResource(R.string.player_auto_play_play_now),
            modifier = Modifier
                .padding(vertical = 10.dp)
                .fillMaxWidth(),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Plain-weight partner of playNowLabel with matching 10dp padding, so both auto-play buttons
     * line up.
     */
    internal val cancelAutoPlayLabel: @Composable BoxScope.() -> Unit = {
        Text(
            text = stringResource(R.string.player_auto_play_cancel),
            modifier = Modifier
                .padding(vertical = 10.dp)
                .fillMaxWidth(),
            color = Color.White,
            textAlign = TextAlign.Center
        )
    }
}
