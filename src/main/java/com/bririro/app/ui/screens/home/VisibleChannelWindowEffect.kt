/*
 * Reads list layout, filtered channels and last focused id inside a snapshot flow, so any change
 * re-runs the block. Each distinct pair goes to the view model through
 * VisibleChannelWindowCollector, and the call suspends until its coroutine is cancelled.
 */
package com.bririro.app.ui.screens.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged

// Reports the ids of the visible channels and the focused channel to the view model.
internal suspend fun visibleChannelWindowEffect(
    channelListState: LazyListState,
    uiState: State<HomeUiState>,
    lastFocusedChannelId: MutableState<Long?>,
    viewModel: HomeViewModel
) {
    snapshotFlow {
        val filtered = uiState.value.filteredChannels
        val visibleIds = channelListState.layoutInfo.visibleItemsInfo
            .mapNotNull { filtered.getOrNull(it.index)?.id }
        Pair(visibleIds, lastFocusedChannelId.value)
    }
        .distinctUntilChanged()
        .collect(VisibleChannelWindowCollector(viewModel))
}
