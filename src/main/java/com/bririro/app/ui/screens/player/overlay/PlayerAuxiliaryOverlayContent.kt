/*
 * Draws the player's side panels: the channel list, recent channels, diagnostics and a generic
 * choice list. Each public panel passes a title and a lazy-list body to SidePanel. SidePanel owns
 * one LazyListState, draws the translucent rounded panel with its title, and fades a cue in at the
 * top or bottom while the list can scroll that way. Channel rows come from ChannelRow, which
 * highlights the playing channel, and the hint and cue lambdas are shared instances from
 * PlayerAuxiliaryOverlayCues.
 */
package com.bririro.app.ui.screens.player.overlay

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.bririro.app.R
import com.bririro.app.ui.design.AppColors
import com.bririro.app.ui.screens.player.PlayerDiagnosticsUiState
import com.bririro.domain.model.Channel

/** The channels of the playing group; choosing one plays it. */
@Composable
internal fun PlayerChannelListOverlay(
    channels: List<Channel>,
    currentChannelId: Long?,
    onSelect: (Channel) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The Unit key runs the scroll once, when the panel enters composition, so a later change of
    // currentChannelId does not re-scroll. If no channel matches, indexOfFirst gives -1, which is
    // coerced to 0. The hint occupies list item 0, so channel i is item i+1. For example, if the
    // current channel is channels[2], scrollToItem(2) puts channels[1] at the top and the current
    // row just below it.
    SidePanel(stringResource(R.string.player_channel_list_title), modifier) { state ->
        LaunchedEffect(Unit) { state.scrollToItem(channels.indexOfFirst { it.id == currentChannelId }.coerceAtLeast(0)) }
        LazyColumn(state = state) {
            item(content = PlayerAuxiliaryOverlayCues.channelListHint)
            // Rows are keyed by channel id, so ids must be unique within the list, because
            // LazyColumn rejects duplicate keys.
            items(channels, key = { it.id }) { channel -> ChannelRow(channel, channel.id == currentChannelId, onSelect) }
            item(content = PlayerAuxiliaryOverlayCues.lastGroupHint)
        }
    }
}

/** The channels watched last, the playing one left out. */
@Composable
internal fun PlayerRecentChannelsOverlay(channels: List<Channel>, onSelect: (Channel) -> Unit, modifier: Modifier = Modifier) {
    SidePanel(stringResource(R.string.player_recent_channels), modifier) { state ->
        LazyColumn(state = state) {
            // No row gets the playing highlight here.
            items(channels, key = { it.id }) { channel -> ChannelRow(channel, false, onSelect) }
        }
    }
}

/**
 * Shows the diagnostics snapshot as fixed label and value rows in a side panel with text scroll
 * markers.
 */
@Composable
internal fun PlayerDiagnosticsPanel(diagnostics: PlayerDiagnosticsUiState, modifier: Modifier = Modifier) {
    // Each pair maps a label resource to display text, and a null value renders as a dash. The
    // stall count and A/V offset always produce text, while the last-frame age is null when
    // unknown; for example, 120 becomes "120 ms".
    val rows = listOf<Pair<Int, String?>>(
        R.string.player_diagnostics_playback_state to diagnostics.playbackStateName,
        R.string.player_diagnostics_decoder to diagnostics.videoDecoderName,
        R.string.player_diagnostics_audio_decoder to diagnostics.audioDecoderName,
        R.string.player_diagnostics_video_decoder_mode to diagnostics.videoDecoderMode,
        R.string.player_diagnostics_audio_decoder_mode to diagnostics.audioDecoderMode,
        R.string.player_diagnostics_surface to diagnostics.renderSurfaceType,
        R.string.player_diagnostics_audio_output_path to diagnostics.audioOutputPath,
        R.string.player_diagnostics_video_stalls to diagnostics.videoStallCount.toString(),
        R.string.player_diagnostics_last_frame to diagnostics.lastVideoFrameAgoMs?.let { "$it ms" },
        R.string.player_diagnostics_av_offset to "${diagnostics.effectiveOffsetMs} ms",
    )
    // Replaces the default gradient cues with the plain text markers.
    SidePanel(stringResource(R.string.player_diagnostics_title), modifier, upCue = PlayerAuxiliaryOverlayCues.diagnosticsUpCue,
        downCue = PlayerAuxiliaryOverlayCues.diagnosticsDownCue) { state ->
        LazyColumn(state = state) {
            items(rows) { (label, value) ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)) {
                    // The label's weight takes the leftover width, which pushes the value to the
                    // right edge.
                    Text(stringResource(label), Modifier.weight(1f), color = AppColors.textTertiary)
                    Text(value ?: "\u2014", color = Color.White)
                }
            }
        }
    }
}

/** A short list to pick one of, such as the audio tracks or the speeds; the chosen one is marked. */
@Composable
internal fun PlayerChoiceOverlay(title: String, options: List<Pair<String, Boolean>>, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    // The body is the same as the channel list, but rows report their index rather than an item.
    SidePanel(title, modifier) { state ->
        LazyColumn(state = state) {
            // onSelect receives the position in options, so the caller maps it back to its own
            // list. The selected flag only tints the unfocused container, and focus always shows
            // the brand colour.
            itemsIndexed(options) { index, (label, selected) ->
                Surface(
                    onClick = { onSelect(index) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = if (selected) AppColors.surfaceElevated else Color.Transparent,
                        contentColor = Color.White,
                        focusedContainerColor = AppColors.brand,
                        focusedContentColor = Color.White,
                    ),
                ) { Text(label, Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) }
            }
        }
    }
}

/** The text marker at the top or bottom of the diagnostics while more lies that way. */
@Composable
internal fun DiagnosticsScrollCue(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(4.dp), color = AppColors.textTertiary, style = MaterialTheme.typography.labelMedium)
}

/**
 * The shared frame for every side panel, with the title above caller content and scroll cues over
 * both.
 */
@Composable
private fun SidePanel(
    title: String,
    modifier: Modifier,
    upCue: @Composable androidx.compose.animation.AnimatedVisibilityScope.() -> Unit = PlayerAuxiliaryOverlayCues.topScrollFade,
    downCue: @Composable androidx.compose.animation.AnimatedVisibilityScope.() -> Unit = PlayerAuxiliaryOverlayCues.bottomScrollFade,
    content: @Composable (androidx.compose.foundation.lazy.LazyListState) -> Unit,
) {
    // This is the only state the cues read. The content must attach it to its LazyColumn, or
    // canScrollBackward and canScrollForward stay false and no cue ever shows.
    val state = rememberLazyListState()
    // The 26.dp corners match the corner radius of the gradient cues, so the fades sit flush with
    // the panel edge.
    Box(modifier.padding(24.dp).width(380.dp).fillMaxHeight().background(AppColors.canvas.copy(alpha = 0.92f), RoundedCornerShape(26.dp))) {
        // The cues are Box siblings of this Column, so they draw over it at the panel edges; the
        // top cue overlaps the title area.
        androidx.compose.foundation.layout.Column(Modifier.padding(top = 16.dp)) {
            Text(title, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = AppColors.brand, style = MaterialTheme.typography.titleMedium)
            content(state)
        }
        // canScrollBackward turns true as soon as the first item is scrolled even partly out of
        // view.
        AnimatedVisibility(state.canScrollBackward, Modifier.align(Alignment.TopCenter), enter = fadeIn(), exit = fadeOut(), content = upCue)
        AnimatedVisibility(state.canScrollForward, Modifier.align(Alignment.BottomCenter), enter = fadeIn(), exit = fadeOut(), content = downCue)
    }
}

/**
 * One clickable channel row; the playing flag only changes the unfocused container colour.
 */
@Composable
private fun ChannelRow(channel: Channel, playing: Boolean, onSelect: (Channel) -> Unit) {
    // Focus enlarges the row to 1.02 times its size and switches it to the brand colour.
    Surface(
        onClick = { onSelect(channel) },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (playing) AppColors.surfaceElevated else Color.Transparent,
            contentColor = Color.White,
            focusedContainerColor = AppColors.brand,
            focusedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp)) {
            // A number of zero or below skips the 48.dp number column, so that name starts further
            // left than names on numbered rows.
            if (channel.number > 0) Text("${channel.number}", Modifier.width(48.dp), color = AppColors.textTertiary)
            Text(channel.name)
        }
    }
}
