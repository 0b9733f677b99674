/*
 * Turns a continue-watching and history pair into saved-history snapshots. It picks recent live
 * entries, loads their channels and re-emits everything that mapSavedHistoryChannels produces.
 */
package com.bririro.app.ui.screens.favorites

import com.bririro.domain.model.Channel
import com.bririro.domain.model.PlaybackHistory
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class SavedHistoryLatestTransform(
    private val viewModel: FavoritesViewModel
) {
    suspend fun transformLatest(
        collector: FlowCollector<SavedHistorySnapshot>,
        pair: Pair<List<PlaybackHistory>, List<PlaybackHistory>>
    ) {
        val (continueWatching, history) = pair
        // Filtering before distinctBy and take means the limit of ten counts only kept, unique
        // entries. For each key, the first entry in list order wins.
        val recentLiveHistory = history
            .asSequence()
            .filter(recentLiveHistoryFilter)
            .distinctBy(recentLiveHistoryKey)
            .take(10)
            .toList()

        val liveIds = recentLiveHistory.map { it.contentId }.distinct()
        // With no ids, a single empty channel list is supplied instead of querying the repository.
        val channelsFlow = if (liveIds.isEmpty()) flowOf(emptyList<Channel>()) else viewModel.channelRepository.getChannelsByIds(liveIds)

        val mappedFlow = mapSavedHistoryChannels(channelsFlow, continueWatching, recentLiveHistory, viewModel)
        collector.emitAll(mappedFlow)
    }
}
