/*
 * Takes each loaded channel list, stores it as the view model's local channels and updates the UI
 * flags derived from it.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class LocalChannelsCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<List<Channel>> {
    override suspend fun emit(value: List<Channel>) {
        val filterForState = viewModel._uiState.value.channelSearchQuery.trim()
        // A trimmed query of two or more characters uses the search limit, and anything shorter
        // uses the browse limit. A list that reaches that limit is treated as having more to load.
        val activeChannelListLimit = if (filterForState.length < 2) {
            viewModel._channelBrowseLimit.value
        } else {
            viewModel._channelSearchLimit.value
        }

        viewModel._localChannels.value = value
        viewModel._uiState.update { state ->
            state.copy(
                hasChannels = value.isNotEmpty(),
                hasMoreChannels = value.size >= activeChannelListLimit,
                isLoadingChannels = value.isEmpty() && state.isSyncing
            )
        }
    }
}
