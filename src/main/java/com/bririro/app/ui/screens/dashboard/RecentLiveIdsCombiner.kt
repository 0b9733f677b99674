/*
 * Flattens one playback-history list per source into a single list of live content ids, ordered by
 * RecentLiveIdsDescendingComparator, deduplicated and capped at limit.
 */
package com.bririro.app.ui.screens.dashboard

import com.bririro.domain.model.ContentType
import com.bririro.domain.model.PlaybackHistory
import kotlinx.coroutines.flow.FlowCollector

internal class RecentLiveIdsCombiner(
    private val limit: Int
) {
    // Merges the per-provider histories into one list of the most recent live content ids.
    suspend operator fun invoke(collector: FlowCollector<List<Long>>, values: Array<List<PlaybackHistory>>) {
        // Sorting runs before distinctBy, so each contentId keeps its first entry in comparator
        // order; with limit 2 and sorted ids 5,5,7,9 the result is [5,7].
        collector.emit(
            values.toList()
                .flatten()
                .asSequence()
                .filter { it.contentType == ContentType.LIVE }
                .sortedWith(RecentLiveIdsDescendingComparator())
                .distinctBy { it.contentId }
                .map { it.contentId }
                .take(limit)
                .toList()
        )
    }
}
