/*
 * Removes map entries whose channel id is absent from the filtered channel list, so requesters for
 * hidden channels are dropped.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester

internal fun pruneChannelFocusRequesters(
    channelFocusRequesters: MutableMap<Long, FocusRequester>,
    uiState: State<HomeUiState>
) {
    val channelIds = uiState.value.filteredChannels.mapTo(linkedSetOf()) { it.id }
    channelFocusRequesters.keys.retainAll(channelIds)
}
