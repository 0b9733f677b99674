/*
 * Shows a recently watched channel as a channel card with recording and scheduled-recording flags,
 * and reports a click together with a start time in milliseconds.
 */
package com.bririro.app.ui.screens.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.bririro.domain.model.Channel

@Composable
internal fun DashboardRecentChannelCard(
    channel: Channel,
    onRecentChannelClick: (Channel, Long) -> Unit,
    uiState: State<DashboardUiState>,
    recordingChannelIds: State<Set<Long>>,
    scheduledChannelIds: State<Set<Long>>
) {
    // uiState is keyed as the State object, so the lambda reads the current now-playing map at
    // click time; a missing entry or a blank startTime falls back to
    // channel.programStartUtcMillis.
    com.bririro.app.ui.components.ChannelCard(
        channel = channel,
        onClick = remember(onRecentChannelClick, channel, uiState) { { onRecentChannelClick(channel, uiState.value.continueWatchingEpgNowPlaying[channel.id]?.startTime?.takeIf(String::isNotBlank)?.toEpochMillis() ?: channel.programStartUtcMillis) } },
        isRecording = recordingChannelIds.value.contains(channel.id),
        hasScheduledRecording = scheduledChannelIds.value.contains(channel.id)
    )
}
