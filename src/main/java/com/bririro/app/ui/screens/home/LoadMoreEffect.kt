package com.bririro.app.ui.screens.home

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter

// Loads more channels once the last visible item is within five of the end of the list.
internal suspend fun loadMoreEffect(
    channelListState: LazyListState,
    uiState: State<HomeUiState>,
    viewModel: HomeViewModel
) {
    // Only a false-to-true change loads, so staying near the end does not repeat the request.
    snapshotFlow {
        val info = channelListState.layoutInfo
        val last = info.visibleItemsInfo.lastOrNull()?.index ?: -1
        val total = info.totalItemsCount
        uiState.value.hasMoreChannels &&
            total > 0 &&
            last >= total - 5
    }
        .distinctUntilChanged()
        .filter { nearEnd -> nearEnd }
        .collect(LoadMoreCollector(viewModel))
}
