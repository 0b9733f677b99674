/*
 * Forwards the live channels loaded for an ordered id list to the receiving collector until that
 * loading stream ends.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class RecentChannelsFlatMapLatest(
    private val model: PlayerViewModel
) {
    suspend fun FlowCollector<Any?>.transform(orderedChannelIds: List<Long>) {
        emitAll(
            model.loadLiveChannelsByOrderedIds(orderedChannelIds)
        )
    }
}
