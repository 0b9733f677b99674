/*
 * A flow that, each time it is collected, collects the channel-list flow and passes every list to
 * a SavedHistoryMapCollector. Together with the fixed history lists, each channel list becomes one
 * SavedHistorySnapshot.
 */
package com.bririro.app.ui.screens.favorites

import com.bririro.domain.model.Channel
import com.bririro.domain.model.PlaybackHistory
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SavedHistoryFlow(
    @JvmField val flow: Flow<List<Channel>>,
    @JvmField val continueWatching: List<PlaybackHistory>,
    @JvmField val recentLiveHistory: List<PlaybackHistory>,
    @JvmField val viewModel: FavoritesViewModel
) : Flow<SavedHistorySnapshot> {
    override suspend fun collect(collector: FlowCollector<SavedHistorySnapshot>) {
        flow.collect(
            SavedHistoryMapCollector(collector, continueWatching, recentLiveHistory, viewModel)
        )
    }
}
