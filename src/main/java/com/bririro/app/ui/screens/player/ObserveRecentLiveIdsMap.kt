/*
 * Maps one raw list to recent-live ids. Sorting runs before distinctBy, so each key keeps its
 * first entry in RecentLiveOrder, and take(limit) caps the emitted list.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveRecentLiveIdsMap(
    private val downstream: FlowCollector<Any?>,
    private val limit: Int
) {
    suspend operator fun invoke(rawItems: List<Any?>) {
        downstream.emit(
            rawItems.asSequence()
                .filter(::isRecentLiveCandidate)
                .sortedWith(RecentLiveOrder())
                .distinctBy(::recentLiveKey)
                .map(::recentLiveId)
                .take(limit)
                .toList()
        )
    }
}
