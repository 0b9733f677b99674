/*
 * Has the same body as emitGuideChannelsForProvider: it pipes loadGuideChannelsByOrderedIds output
 * for these ids and provider into the collector until that flow ends.
 */
package com.bririro.app.ui.screens.epg

import com.bririro.domain.model.Channel

import kotlinx.coroutines.flow.emitAll

internal suspend fun EpgViewModel.emitGuideChannelsForProviderSecond(
    collector: kotlinx.coroutines.flow.FlowCollector<List<Channel>>,
    orderedIds: List<Long>,
    providerId: Long
) {
    collector.emitAll(loadGuideChannelsByOrderedIds(orderedIds, providerId))
}
