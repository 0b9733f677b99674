/*
 * Builds the player's on-screen controls: the bottom chrome row and the playback rows above it.
 * PlayerControlsChrome only forwards clicks to its callbacks. PlayerPlaybackControls collects
 * state flows from PlayerViewModel and its engine, so it recomposes as they change. Buttons either
 * call the view model or engine directly or report a PlayerChoice through onChoose, leaving the
 * caller to open the matching choice list. isLive decides which buttons appear in both.
 */
package com.bririro.app.ui.screens.player.overlay

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.cast.CastPlaybackEvent
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.screens.player.PlayerViewModel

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
        // Close is a Surface with 50 percent corners, which gives a pill shape, rather than a
        // Button; its label comes from PlayerControlsChromeLabels.
        Surface(
            onClick = onClose,
            shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(50)),
            colors = ClickableSurfaceDefaults.colors(
                containerColor = AppColors.surfaceElevated,
                contentColor = Color.White,
                focusedContainerColor = AppColors.brand,
                focusedContentColor = Color.White,
            ),
            content = PlayerControlsChromeLabels.closeLabel,
        )
        // The channel list and recent channels are offered only for live playback.
        if (isLive) {
            Button(onClick = onChannels) { Text(stringResource(R.string.player_channel_list_title)) }
            Button(onClick = onRecent) { Text(stringResource(R.string.player_recent_channels)) }
        }
        Button(onClick = onDiagnostics) { Text(stringResource(R.string.player_action_diagnostics)) }
    }
}

/** What a choice list above the controls picks from. */
internal enum class PlayerChoice { AUDIO, SUBTITLES, VIDEO, SPEED, VARIANTS }

/**
 * The rows above [PlayerControlsChrome]: timeshift while it runs, tracks, speed (not on live TV), mute, A/V sync and Cast.
 */
@Composable
internal fun PlayerPlaybackControls(viewModel: PlayerViewModel, isLive: Boolean, onChoose: (PlayerChoice) -> Unit, modifier: Modifier = Modifier) {
    // Mute state is read from the engine itself, while every other flow comes from the view model.
    val engine = viewModel.playerEngine
    val timeshift by viewModel.timeshiftUiState.collectAsState()
    val offset by viewModel.audioVideoOffsetUiState.collectAsState()
    val muted by engine.isMuted.collectAsState()
    val castEvent by viewModel.castEvent.collectAsState()
    val variants by viewModel.channelVariants.collectAsState()
    Column(modifier.padding(horizontal = 32.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The whole timeshift row is absent unless timeshift reports that it is available.
        if (timeshift.available) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = viewModel::toggleTimeshiftPause) {
                    // The label names the action a press performs, so while paused it reads Play.
                    Text(stringResource(if (timeshift.paused) R.string.player_play else R.string.player_pause))
                }
                // Seeking goes straight to the engine, while pause and jump-to-live go through the
                // view model.
                Button(onClick = { engine.seekBackward() }) { Text(stringResource(R.string.player_seek_back_10)) }
                Button(onClick = { engine.seekForward() }) { Text(stringResource(R.string.player_seek_forward_10)) }
                Button(onClick = viewModel::seekToLiveEdge) { Text(stringResource(R.string.player_jump_to_live)) }
                // Dividing by 1_000 and then calling toInt drops the fraction, so 12_999 ms behind
                // live shows as 12.
                Text(stringResource(R.string.player_live_offset, (timeshift.behindLiveMs / 1_000).toInt()), color = Color.White)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = { onChoose(PlayerChoice.AUDIO) }) { Text(stringResource(R.string.player_track_audio)) }
            Button(onClick = { onChoose(PlayerChoice.SUBTITLES) }) { Text(stringResource(R.string.player_track_subs)) }
            Button(onClick = { onChoose(PlayerChoice.VIDEO) }) { Text(stringResource(R.string.player_video_quality)) }
            // Speed is offered only for non-live content.
            if (!isLive) Button(onClick = { onChoose(PlayerChoice.SPEED) }) { Text(stringResource(R.string.player_playback_speed_title)) }
            // Variants are offered only for live channels with more than one variant.
            if (isLive && variants.size > 1) Button(onClick = { onChoose(PlayerChoice.VARIANTS) }) { Text(stringResource(R.string.player_action_variants)) }
            Button(onClick = viewModel::toggleMute) { Text(stringResource(if (muted) R.string.player_unmute else R.string.player_mute)) }
            // Both Launching and Started count as casting, so a press during launch stops casting;
            // any other event value offers Cast.
            val casting = castEvent is CastPlaybackEvent.Launching || castEvent is CastPlaybackEvent.Started
            Button(onClick = { if (casting) viewModel.stopCasting() else viewModel.cast() }) {
                Text(stringResource(if (casting) R.string.player_stop_casting else R.string.player_action_cast))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.player_av_sync_title), color = Color.White)
            // Shows the effective offset in milliseconds from the collected offset state.
            Text(stringResource(R.string.player_av_sync_value, offset.effectiveOffsetMs), color = Color.White)
            // Each press passes a fixed step of -50 or +50 to the view model.
            Button(onClick = { viewModel.nudgeAudioVideoOffset(-50) }) { Text(stringResource(R.string.player_av_sync_minus_50)) }
            Button(onClick = { viewModel.nudgeAudioVideoOffset(50) }) { Text(stringResource(R.string.player_av_sync_plus_50)) }
            // The per-channel save, with global set to false, appears only for live channels,
            // while the global save is always shown.
            if (isLive) Button(onClick = { viewModel.saveAudioVideoOffset(global = false) }) { Text(stringResource(R.string.player_av_sync_save_channel)) }
            Button(onClick = { viewModel.saveAudioVideoOffset(global = true) }) { Text(stringResource(R.string.player_av_sync_save_global)) }
            // Reset calls the preview reset, which is separate from the two save actions.
            Button(onClick = viewModel::resetAudioVideoOffsetPreview) { Text(stringResource(R.string.player_av_sync_reset)) }
        }
    }
}
