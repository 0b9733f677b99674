package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class ObserveRecentChannelsFlatMapLatest(private val model: PlayerViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, ids: Any?) {
        // The cast checks only that the value is a List; a non-Long element fails later, where it
        // is read as Long.
        @Suppress("UNCHECKED_CAST")
        val orderedIds = ids as List<Long>
        // Switches to the channels for the latest id list and forwards all of them.
        val channels: Flow<*> = model.loadLiveChannelsByOrderedIds(
            orderedIds = orderedIds,
            selectedProviderId = model.currentCombinedSourceFilterProviderId
        )
        collector.emitAll(channels)
    }
}
