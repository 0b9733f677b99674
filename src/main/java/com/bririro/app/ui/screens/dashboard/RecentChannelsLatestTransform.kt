/*
 * Feeds the recent-channel shelf into a collector, either a single empty list when disabled or the
 * channels loaded for the providers' recent live ids.
 */
package com.bririro.app.ui.screens.dashboard

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.transformLatest

internal class RecentChannelsLatestTransform(
    private val viewModel: DashboardViewModel,
    private val providerIds: List<Long>
) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, enabled: Boolean) {
        collector.emitAll(
            if (!enabled) {
                // One empty list is emitted, and emitAll returns straight after because flowOf
                // then completes.
                flowOf(emptyList<com.bririro.domain.model.Channel>())
            } else {
                // transformLatest cancels loading for an older id list once a newer one arrives,
                // so only the latest ids' channels keep flowing; SHELF_LIMIT is passed as the
                // limit.
                viewModel.observeRecentLiveIds(providerIds, SHELF_LIMIT).transformLatest { ids ->
                    emitAll(viewModel.loadChannelsByOrderedIds(ids))
                }
            }
        )
    }
}
