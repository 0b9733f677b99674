/*
 * Each recent-channel list replaces recentChannels in the UI state, then sets the Recent category
 * count to the list size.
 */
package com.bririro.app.ui.screens.home

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RecentChannelsCollector(private val model: HomeViewModel) : FlowCollector<List<Channel>> {
        override suspend fun emit(value: List<Channel>) {
            model._uiState.update { it.copy(recentChannels = value) }
            model.updateRecentCategoryCount(value.size)
        }
    }
