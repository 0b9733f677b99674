/*
 * Converts each emitted channel list to a filtered, ordered, de-duplicated Long list for
 * downstream.
 */
package com.bririro.app.ui.screens.player

import com.bririro.domain.model.Channel
import kotlinx.coroutines.flow.FlowCollector

internal class RecentFlowMapCollector(
    private val downstream: FlowCollector<List<Long>>
) : FlowCollector<List<Channel>> {
    override suspend fun emit(value: List<Channel>) {
        // Sorting precedes distinctBy, so among entries sharing a key only the one
        // RecentChannelOrder ranks first survives.
        downstream.emit(
            value
                .asSequence()
                .filter(recentFilter)
                .sortedWith(RecentChannelOrder)
                .distinctBy(recentKeySelector)
                .map(recentMapper)
                .toList()
        )
    }
}
