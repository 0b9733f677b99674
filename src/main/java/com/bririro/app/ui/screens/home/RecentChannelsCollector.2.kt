package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

private class RecentChannelsCollector(
    private val model: HomeViewModel
) : FlowCollector<List<Channel>> {
    override suspend fun emit(value: List<Channel>) {
        model._uiState.update { current ->
            current.copy(recentChannels = value)
        }
        // Runs after the state update, so the category count matches the channel list just stored.
        model.updateRecentCategoryCount(value.size)
    }
}
