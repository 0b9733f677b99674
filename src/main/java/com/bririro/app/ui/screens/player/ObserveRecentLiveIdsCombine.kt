/*
 * Flattens the latest lists from all combined flows, keeps recent-live candidates, orders them,
 * and emits at most limit ids, keeping only the first-ordered entry for each key.
 */
package com.bririro.app.ui.screens.player

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveRecentLiveIdsCombine(private val limit: Int) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, values: Array<List<Any?>>) {
        collector.emit(
            values.asSequence()
                .flatten()
                .filter(::isRecentLiveCandidate)
                .sortedWith(RecentLiveOrder())
                .distinctBy(::recentLiveKey)
                .map(::recentLiveId)
                .take(limit)
                .toList()
        )
    }
}
