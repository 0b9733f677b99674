/*
 * Forwards every list that loadGuideChannelsByOrderedIds produces for these ordered ids and this
 * provider into the collector, suspending until that flow completes.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel

import kotlinx.coroutines.flow.emitAll

internal suspend fun EpgViewModel.emitGuideChannelsForProvider(
    collector: kotlinx.coroutines.flow.FlowCollector<List<Channel>>,
    orderedIds: List<Long>,
    providerId: Long
) {
    collector.emitAll(loadGuideChannelsByOrderedIds(orderedIds, providerId))
}
