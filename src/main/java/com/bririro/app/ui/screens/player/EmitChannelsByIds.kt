/*
 * Streams channel lists for a set of ids from the repository, handing each emission to
 * LiveChannelsByOrderedIdsCollector before it reaches the caller.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<List<Channel>>.emitChannelsByIds(
    ids: List<Long>,
    viewModel: PlayerViewModel
) {
    // An empty id list emits one empty list without querying the repository.
    val source: Flow<List<Channel>> = if (ids.isEmpty()) flowOf(emptyList()) else ChannelsByIdsMapped(viewModel.channelRepository.getChannelsByIds(ids), ids)
    emitAll(source)
}

private class ChannelsByIdsMapped(
    private val source: Flow<List<Channel>>,
    private val ids: List<*>
) : Flow<List<Channel>> {
    override suspend fun collect(collector: FlowCollector<List<Channel>>) {
        // A null provider id skips the provider filter, so only orderedByRequestedRawIds is
        // applied.
        source.collect(LiveChannelsByOrderedIdsCollector(collector, null, ids))
    }
}
